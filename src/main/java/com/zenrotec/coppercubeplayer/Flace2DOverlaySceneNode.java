package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

//2d overlay (image overlaying the 3d scene)

public class Flace2DOverlaySceneNode extends SceneNode
{
	//! how to align the text
	private static final int ETA_TOP_LEFT=0;
	private static final int ETA_CENTER=1;
	private static final int ETA_MULTILINE=2;

	public Flace2DOverlaySceneNode(ICursorControl cursorControl)
	{
		CursorControl=cursorControl;
		Box=new Box3dF();
		Box.reset(0, 0, 0);
		Text="";
	}

	public String getTypeAsString()
	{
		return "2doverlay";
	}

	public Box3dF getBoundingBox()
	{
		return Box;
	}

	public boolean blocksCameraInput()
	{
		return false;
	}

	public SceneNode createClone(SceneNode newParent, int oldNodeId, int newNodeId)
	{
		Flace2DOverlaySceneNode n=new Flace2DOverlaySceneNode(CursorControl);
		cloneMembers(n, newParent,oldNodeId, newNodeId);
		// The clone gets the same Box3dF instance as this node, not a copy.
		n.Box=Box;

		n.SizeModeIsAbsolute=SizeModeIsAbsolute;
		n.PosAbsoluteX=PosAbsoluteX;
		n.PosAbsoluteY=PosAbsoluteY;
		n.SizeAbsoluteWidth=SizeAbsoluteWidth;
		n.SizeAbsoluteHeight=SizeAbsoluteHeight;
		n.PosRelativeX=PosRelativeX;
		n.PosRelativeY=PosRelativeY;
		n.SizeRelativeWidth=SizeRelativeWidth;
		n.SizeRelativeHeight=SizeRelativeHeight;
		n.ShowBackGround=ShowBackGround;
		n.BackGroundColor=BackGroundColor;
		n.Tex=Tex;
		n.TexHover=TexHover;
		n.RetainAspectRatio=RetainAspectRatio;
		n.DrawText=DrawText;
		n.TextAlignment=TextAlignment;
		n.Text=Text;
		n.FontName=FontName;
		n.TextColor=TextColor;

		n.AnimateOnHover=AnimateOnHover;
		n.OnHoverSetFontColor=OnHoverSetFontColor;
		n.HoverFontColor=HoverFontColor;
		n.OnHoverSetBackgroundColor=OnHoverSetBackgroundColor;
		n.HoverBackgroundColor=HoverBackgroundColor;
		n.OnHoverDrawTexture=OnHoverDrawTexture;

		return n;
	}

	public void OnRegisterSceneNode(SceneManager manager)
	{
		if (Visible) 
		{
			// Children are registered only when this node is visible, because the base call sits
			// inside the check.
			manager.registerNodeForRendering(this,SceneManager.REGISTER_MODE_2DOVERLAY);

			super.OnRegisterSceneNode(manager);
		}
	}
	
	public Box3dF Box;

	//! how to set the size and position of this scene node
	public boolean SizeModeIsAbsolute; //!< if true, the values below set the position and size in pixels. if false, values are relative positions
	public int PosAbsoluteX; //!< position x from which to draw
	public int PosAbsoluteY; //!< position y from which to draw
	public int SizeAbsoluteWidth; //!< width of the image
	public int SizeAbsoluteHeight; //!< height of the image (if also RetainAspectRatio is enabled, the 2d overlay will always draw to the boundingrectangle of (x,y,width,height)
	public float PosRelativeX; //!< relative x position from where the image should be drawn. 0 means at left, 1 at far right
	public float PosRelativeY; //!< relative y position from where the image should be drawn. 0 means at top, 1 at bottom
	public float SizeRelativeWidth; //!< width of the element, 1 means full screen width
	public float SizeRelativeHeight; //!< height of the element, 1 means full screen height

	//! colors to use when drawing the 2d overlay
	public int BackGroundColor; //!< backgroundcolor on the screen, 0xaarrggbb

	//! textures
	public FlaceTexture Tex;
	public FlaceTexture TexHover;

	//! special parameters to alter behavior when drawing the 2D overlay
	public boolean RetainAspectRatio; //!<if true, the image will not get stretched if Width and Height do not match the resolution
	public boolean ShowBackGround; //!<if false, no background will be drawn
	public boolean DrawText; //!<if true, a text will be drawn over the image

	//! these values can be used to specify a text to draw over the image
	public int TextAlignment; //!<ETextAlignment
	public String Text; //!< the text to draw
	public String FontName; //!< the name of the copper cube font to use
	public int TextColor; //!< the colors of the text to draw

	//! Hover animation
	public boolean AnimateOnHover; //!< turns on and off any animation settings for the overlay
	public boolean OnHoverSetFontColor; //!< use HoverFontColor for the text
	public int HoverFontColor; //!< the color of the text when hovering
	public boolean OnHoverDrawTexture; //!< draw TexHover instead of Tex when hovering
	public boolean OnHoverSetBackgroundColor; //!< use HoverBackgroundColor for the overlay when hovering
	public int HoverBackgroundColor; //!< the background color of the overlay when hovering



	public void destroyTextTextures(Renderer rend)
	{
		rend.deleteTexture(TextTexture);
		rend.deleteTexture(TextHoverTexture);
		TextTexture=null;
		TextHoverTexture=null;
	}

	//! returns the screen coordinates from which to draw to on screen
	public Rectangle getScreenCoordinatesRect(Renderer rend)
	{
		// In relative mode the fractions scale with the view size. For example, PosRelativeX 0.25
		// on an 800-pixel-wide view gives x=200. With no renderer available, the rectangle is
		// returned as constructed.
		Rectangle destRect=new Rectangle();
		if (SizeModeIsAbsolute)
		{
			destRect.x=PosAbsoluteX;
			destRect.y=PosAbsoluteY;
			destRect.width=SizeAbsoluteWidth;
			destRect.height=SizeAbsoluteHeight;
		}
		else 
		{    	if (rend==null) rend=TheSceneManager.getLastUsedRenderer();
		if (rend!=null)
		{
			int screenWidth=rend.getViewWidth();
			int screenHeight=rend.getViewHeight();
			destRect.x=(int)(PosRelativeX*(float)screenWidth);
			destRect.y=(int)(PosRelativeY*(float)screenHeight);
			destRect.width=(int)(SizeRelativeWidth*(float)screenWidth);
			destRect.height=(int)(SizeRelativeHeight*(float)screenHeight);
		}
		}
		return destRect;
	}


	//! recreates the text textures if any of the necessary information changed
	private void createNewTextTexturesIfNecessary(Renderer rend,int width)
	{
		// A null TextTexture means nothing is cached yet. Otherwise the texture is rebuilt only
		// when the text, the font string or the width differ from the ones it was built with.
		if (TextTexture==null)
		{
			//create new

		}
		else if (CreatedTextTextureText.equals(Text) &&
				CreatedTextTextureFontName.equals(FontName) &&
				CreatedTextForcedWidth==width) 
		{
			//nothing changed
			return;
		}
		//something changed, so recreate texture
		destroyTextTextures(rend);


		//create textures

		int[] fontSizeOut=new int[1];
		// These defaults are always overwritten, because the parser writes every non-null output
		// array.
		fontSizeOut[0]=10;
		boolean[] italicOut=new boolean[1];
		italicOut[0]=false;
		boolean[] boldOut=new boolean[1];
		boldOut[0]=false;
		String fontName=parseCopperCubeFontString(FontName, fontSizeOut, italicOut, boldOut);

		Paint font=new Paint();

		int style=Typeface.NORMAL;
		if (boldOut[0]) style=italicOut[0] ? Typeface.BOLD_ITALIC : Typeface.BOLD;
		else if (italicOut[0]) style=Typeface.ITALIC;
		font.setTypeface(Typeface.create(fontName, style));
		font.setTextSize(fontSizeOut[0]);
		font.setAntiAlias(true);

		//determine lineheight
		float lineSpace=fontSizeOut[0];
		float yOffset=0;
		int fsize=fontSizeOut[0];
		// Row height is 1.3 times the font size, so size 20 gives 26 pixels per row.
		lineSpace *=1.3f;

		Bitmap bitmap=null;

		if (TextAlignment==ETA_MULTILINE)
		{
			ArrayList<String> rows=new ArrayList<>();
			breakText(rows, width, Text, font);
			int textureWidth=width;
			// The multiline bitmap is as wide as the overlay and one row height per wrapped line
			// tall. For example, 3 rows at 26 pixels give 78.
			int textureHeight=(int)(lineSpace*(float)rows.size());

			// A zero-sized bitmap cannot be created. Returning here leaves TextTexture null and
			// the cache fields unchanged, so the next frame tries again.
			if(textureHeight<1 || textureWidth<1)
				return;

			bitmap=Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_4444);
			Canvas canvas=new Canvas(bitmap);
			// Text is rasterised in white; its colour is applied when drawing via draw2DFontImage.
			// That lets one texture serve both the normal and the hover colour.
			font.setARGB(255, 255,255,255);
			for (int i=0; i<rows.size(); i++)
			{
				// The y given to drawText is the baseline, so each row is shifted down by the font
				// size.
				canvas.drawText(rows.get(i), 0, fsize+yOffset, font);
				yOffset=yOffset+lineSpace;
			}
		}
		else
		{

			float widthF=font.measureText(Text);
			float heightF=lineSpace;

			if(widthF<1 || heightF<1)
				return;

			bitmap=Bitmap.createBitmap((int)Math.ceil(widthF), (int)Math.ceil(heightF), Bitmap.Config.ARGB_4444);
			Canvas canvas=(new Canvas(bitmap));
			font.setARGB(255, 255,255,255);
			canvas.drawText(Text, 0, fsize,font);
		}
		if (bitmap==null) return;

		// Both fields hold the same texture, so it serves both the hover and the non-hover state.
		TextHoverTexture=TextTexture=rend.createTextureFrom2DBitmap(bitmap, true);
		CreatedTextTextureText=Text;
		CreatedTextTextureFontName=FontName;
		CreatedTextForcedWidth=width;

		// The bitmap is not used after the texture is created from it.
		bitmap.recycle();
	}

	//! splits the text into lines that fit into the given width
	private void breakText(ArrayList<String> outlist, int maxWidth, String text, Paint f)
	{
		// Greedy word wrap measured in pixels with the given Paint. A word wider than the line is
		// never split.
		String word = "";
		String line = "";
		String whitespace = "";

		int currentLineLength = 0; 
		int size=text.length();
		// Six pixels are kept free, so a width of 200 wraps at 194.
		maxWidth-=6;
		for (int i=0; i<size; ++i)
		{
			char c = text.charAt(i);
			boolean lineBreak = false;
			// A \r or \n ends the current row and is treated as a space.
			if(c == '\r')
			{
				if (i+1 < size && text.charAt(i+1) == '\n')
				{
					text=text.substring(0,i+1).concat(text.substring(i+2));
					--size;
				}
				c = ' ';
				lineBreak = true;
			}
			else if(c == '\n')
			{
				c = ' ';
				lineBreak = true;
			}

			// At the last character the pending word is placed before the loop ends. That
			// character itself stays in whitespace and is appended by the final add.
			if(c == ' ' || c == 0 || i == (size-1))
			{
				if(word.length() != 0)
				{
					//check whether word fits on the current line
					int whitespaceFontSize=(int) f.measureText(whitespace);
					int wordFontSize=(int) f.measureText(word);
					if(currentLineLength + wordFontSize + whitespaceFontSize> maxWidth)
					{
						//word starts a new line
						outlist.add(line);
						line = word;
						currentLineLength = wordFontSize;
					}
					else
					{
						line+=whitespace+word;
						currentLineLength += whitespaceFontSize + wordFontSize;				
					}

					word = whitespace = "";
				}

				whitespace+=c;
				if(lineBreak)
				{
					outlist.add(line + whitespace + word);
					line = whitespace = word = "";
					currentLineLength = 0;
				}
			}
			else
			{
				word+=c;
			}
		}
		// A final row is always added, so empty text still yields one row.
		outlist.add( line+ whitespace + word);
	}


	public void render(Renderer rend)
	{
		Rectangle screenCoordinatesRect=getScreenCoordinatesRect(rend);

		//check hover
		boolean hover=false;
		if (CursorControl!=null && AnimateOnHover)
		{
			int mx=CursorControl.getMouseX();
			int my=CursorControl.getMouseY();
			// The hover test includes all four edges of the rectangle.
			if (screenCoordinatesRect.x<=mx && screenCoordinatesRect.y<=my &&
					screenCoordinatesRect.x+screenCoordinatesRect.width>=mx &&
					screenCoordinatesRect.y+screenCoordinatesRect.height>=my)
				hover=true;
		}


		//Draw background
		if (hover&&OnHoverSetBackgroundColor)
		{
			rend.draw2DRectangle(
					screenCoordinatesRect.x,
					screenCoordinatesRect.y,
					screenCoordinatesRect.width,
					screenCoordinatesRect.height,
					HoverBackgroundColor, true);
		}
		else if (ShowBackGround)
			rend.draw2DRectangle(
					screenCoordinatesRect.x,
					screenCoordinatesRect.y,
					screenCoordinatesRect.width,
					screenCoordinatesRect.height,
					BackGroundColor, true);

		//Draw Texture
		FlaceTexture tex=Tex;
		if (hover&&TexHover!=null&&OnHoverDrawTexture) tex=TexHover;
		if (tex!=null)
		{
			rend.ensureTextureIsLoaded(tex);
			int imageWidth=tex.getWidth();
			int imageHeight=tex.getHeight();
			if (!RetainAspectRatio)
			{
				rend.draw2DImage(screenCoordinatesRect.x,screenCoordinatesRect.y
						,screenCoordinatesRect.width,
						screenCoordinatesRect.height,
						tex, true,null,1,1);
			}
			else if (imageWidth!=0 && imageHeight!=0 && screenCoordinatesRect.height!=0 && screenCoordinatesRect.width!=0) //retain aspect ratio
			{
				// The image is fitted to the rectangle width first, then shrunk if it is too tall.
				// For example, a 200x100 image in a 300x100 rectangle first becomes 300x150, then
				// is scaled by 100/150 to 200x100. It stays anchored at the top-left corner.
				int newImageWidth=screenCoordinatesRect.width;
				int newImageHeight=(int)((imageHeight/(float)(imageWidth))*((float)newImageWidth));
				//check if the new image height might exceed the rectangle height, then we need to scale the image down
				if (newImageHeight>screenCoordinatesRect.height)
				{
					float relationRectHeightImagePixelSize=(float)screenCoordinatesRect.height/(float)newImageHeight;
					newImageHeight=(int)((float)(newImageHeight)*relationRectHeightImagePixelSize);
					newImageWidth=(int)((float)(newImageWidth)*relationRectHeightImagePixelSize);
				}
				// The rectangle takes the fitted size, so the text below is wrapped and centred on
				// the drawn image rather than the full overlay.
				screenCoordinatesRect.width=newImageWidth;
				screenCoordinatesRect.height=newImageHeight;
				rend.draw2DImage(screenCoordinatesRect.x,screenCoordinatesRect.y
						,screenCoordinatesRect.width,
						screenCoordinatesRect.height,
						tex, true,null,1,1);
			}
		}

		//Draw text above the image
		if (!DrawText || FontName==null || Text.equals("")) 
		{
			// When there is no text to draw, the cached textures are released on every such frame.
			destroyTextTextures(rend);
			return;
		}


		// The width sets both the wrap width and part of the cache key.
		createNewTextTexturesIfNecessary(rend,screenCoordinatesRect.width);
		FlaceTexture textImage=TextTexture;
		int textCol=TextColor;
		if (hover)
		{
			if (TextHoverTexture!=null) textImage=TextHoverTexture;
			if (OnHoverSetFontColor) textCol=HoverFontColor;
		}
		if (textImage!=null)
		{
			//set text to draw
			int widthOfTextOriginal=textImage.OriginalWidth;
			int heightOfTextOriginal=textImage.OriginalHeight;

			if (TextAlignment==ETA_CENTER)
			{
				//center text
				float centerWidth=(float)screenCoordinatesRect.width-widthOfTextOriginal*1.0f;
				// This centres the text in the rectangle. For example, a rectangle 300 wide at
				// x=10 with text 100 wide gives x=110.
				float centerX=(float)screenCoordinatesRect.x+centerWidth/2.0f;
				float centerHeight=(float)screenCoordinatesRect.height-1f*heightOfTextOriginal;
				float centerY=(float)screenCoordinatesRect.y+centerHeight/2.0f;
				rend.draw2DFontImage(centerX, centerY, (float)widthOfTextOriginal, (float)heightOfTextOriginal, textImage, textCol);
			}
			else
			{
				rend.draw2DFontImage(screenCoordinatesRect.x, screenCoordinatesRect.y, widthOfTextOriginal, heightOfTextOriginal, textImage, textCol);
			}
		}
	}

	//! All the following things are used for creating the texture out of a given font/ string
	protected FlaceTexture TextTexture=null;
	protected FlaceTexture TextHoverTexture=null;
	protected String CreatedTextTextureText="";
	protected String CreatedTextTextureFontName="";
	/**
	 * -1 matches no real width, so the first call always builds a texture.
	 */
	protected int CreatedTextForcedWidth=-1;

	//! functions to change values of the scene node
	public void setText(String newText){
		Text=newText;
		DrawText=(Text!=null && Text!="");
	}

	public void setTexture(FlaceTexture tex)
	{
		Tex=tex;
	}

	//! ICursorControl needed for the hover animation (AnimateOnHover=true)
	protected ICursorControl CursorControl;

	//! parses a Copper cube font string into fontName, fontSize, isItalic, isBold
	private String parseCopperCubeFontString(String fontStr, int[] fontSize, boolean[] italic, boolean[] bold)
	{
		String fontName="Arial";
		int fsize=12;
		boolean i=false;
		boolean b=false;

		// The "#fnt_" prefix is stripped only when it starts the string.
		int startFntIndex=fontStr.indexOf("#fnt_");
		if (startFntIndex==0) //shortcut version
		{
			fontStr = fontStr.substring(5);
		}

		// Fields are separated by ';' (at most 10 of them). Field 0 is the size, 2 the font name,
		// 3 the italic flag and 4 the bold flag; field 1 is ignored. A non-numeric size becomes 0.
		String[] arr=fontStr.split(";",10);

		for (int n=0; n<arr.length; n++)
		{
			String s=arr[n];
			String lowerCaseS=s.toLowerCase();

			if (n==0) //check if size is given
			{
				fsize=0;
				try
				{
					fsize=Integer.parseInt(lowerCaseS);
				}
				catch(Exception ex)
				{
				}
			}
			else if (n==2) //fontName
			{
				fontName=s;
			}
			else if (n==3) //italic
			{
				if (lowerCaseS.indexOf("italic")!=-1) i=true;
			}
			else if (n==4) //bold
			{
				if (lowerCaseS.indexOf("bold")!=-1) b=true;
			}
		}

		if (fontSize!=null)
			fontSize[0]=(int)(fsize*Config.Runtime_FontScaleFactor);
		if (italic!=null)
			italic[0]=i;
		if (bold!=null)
			bold[0]=b;
		return fontName;
	}
}
