package com.zenrotec.coppercubeplayer;

/*
 * class defining members of a CC3 panorama scene file.
 */ 

public class FlacePanoramaScene extends FlaceScene {

	public FlaceTexture InterfaceTexture;
	
	/**
	 * Plain data; nothing here checks that MinZoom is below MaxZoom.
	 */
	public int MinZoom;
	public int MaxZoom;
	
	public boolean ZoomEnabled;	
	
	/// default width of hotspot images
	public int DefaultHotspotWidth;
	/// default height of hotspot images
	public int DefaultHotspotHeight;
	
}
