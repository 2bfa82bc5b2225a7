package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FlaceTexture {

    public boolean IsEmbedded;
    public String Name;
    public Bitmap Bmp;
    public byte[] DirectDataSource;
    public int usedInstanceId;
    public int loadedOpenGLBitmapID;

    public boolean Loaded; //! is set to true as soon as the Bitmap was loaded
    public boolean ErrorLoading; //! set to true if an error happened while loading
    public String ErrorString;

    public boolean IsFor2DBitmapRendering; //! used when the texture is used for 2D rendering only

    public FlaceTexture()
    {
        Loaded = false;
        ErrorLoading = false;
        IsEmbedded = false;
        IsFor2DBitmapRendering = false;

        CachedWidth = CachedHeight = OriginalWidth = OriginalHeight = 0;
        ReadOffsetStart = BytesSize = 0;
        RTTFBOId = 0;
    }

    /**
     * Decodes the bitmap from DirectDataSource and releases the data afterwards.
     */
    public void startLoadingFromDirectDataSource()
    {
        ErrorLoading = false;

        // Throwable also catches out-of-memory errors and a null data array. Undecodable data
        // gives a null Bmp without setting ErrorLoading.
        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Disables density scaling so the bitmap keeps the pixel size stored in the data.
            opts.inScaled = false;

            Bmp = BitmapFactory.decodeByteArray(DirectDataSource, 0, DirectDataSource.length, opts);

        }
        catch (Throwable t)
        {
            ErrorLoading = true;
            Debug.print("Error loading texture "+Name);
        }

        if (Bmp != null)
        {
            OriginalWidth = Bmp.getWidth();
            OriginalHeight = Bmp.getHeight();
        }



        // Released even after a failure, so the data cannot be decoded again. Loaded is not set
        // here.
        DirectDataSource = null;
    }

    public int CachedWidth;
    public int CachedHeight;
    public int OriginalWidth;
    public int OriginalHeight;

    //! returns the original width if known, otherwise the cached one
    public int getWidth() {
        // Zero means unknown; 0 is returned when neither size is known.
        if (OriginalWidth != 0)
            return OriginalWidth;

        if (CachedWidth != 0)
            return CachedWidth;

        return 0;
    }

    //! returns the original height if known, otherwise the cached one
    public int getHeight() {
        if (OriginalHeight != 0)
            return OriginalHeight;

        if (CachedHeight != 0)
            return CachedHeight;

        return 0;
    }

    public int ReadOffsetStart;
    public int BytesSize;
    public int RTTFBOId;

    public String getShortName()
    {
        // Both separator kinds are checked, so slash and backslash paths both yield the file name.
        int lastSeparator = Math.max(Name.lastIndexOf('/'), Name.lastIndexOf('\\'));
        String n;
        if (lastSeparator != -1)
            n = Name.substring(lastSeparator+1);
        else
            n = Name;

        // Keeps the last 20 characters behind a tilde, so a 25-character name becomes 21
        // characters.
        if (n.length() > 20)
            n = "~" + n.substring(n.length()-20);

        return n;
    }
}
