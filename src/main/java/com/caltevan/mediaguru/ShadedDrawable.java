/*
 * Draws an icon as a gradient-filled silhouette with a text label. The constructor centres the
 * icon on a 96-pixel alpha-only canvas, scales it to 64 density-independent pixels and keeps only
 * its alpha mask, then setShade builds one gradient for the icon and one for the label. draw
 * paints the label first and then fills the mask with the icon gradient. The label is placed using
 * the static width and height, which all instances share and which start at 0.
 */
package com.caltevan.mediaguru;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class ShadedDrawable extends Drawable {
	public static final int SHADE_GRAY    =0;
	public static final int SHADE_BLUE    =1;
	public static final int SHADE_MAGENTA =2;
	public static final int SHADE_YELLOW  =3;
	public static final int SHADE_GREEN	  =4;
	public static final int SHADE_RED	  =5;
	public static final int SHADE_ORANGE  =6;
	/**
	 * draw centres the label at width/2 with its baseline at height minus the text height; while
	 * both are 0, the label is centred on x 0.
	 */
	static public int width =0;
	static public int height=0;
	private Bitmap bitmap;
	private Shader shader, textShader;
	private String label;
	float density=1;
	private boolean highlight;
	
	public ShadedDrawable(Bitmap icon, int shade, String label, Boolean highlight, Resources res) {
		density = res.getDisplayMetrics().density;
		this.highlight=highlight;
		// Centring on a 96-pixel square leaves a 16-pixel margin around a 64x64 icon, which is
		// drawn at (16,16); icons larger than 96 get negative offsets and are cropped.
		int iIconSize=64+32;
		
		Bitmap ScaledBitmap=Bitmap.createBitmap(iIconSize, iIconSize, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(ScaledBitmap);
		c.drawBitmap(icon, (iIconSize-icon.getWidth())/2, (iIconSize-icon.getHeight())/2, new Paint());
		
		// At density 1.5 the mask becomes 96x96 pixels; extractAlpha keeps only the shape, so the
		// colour comes from the paint's shader in draw.
		bitmap = Bitmap.createScaledBitmap(ScaledBitmap, (int) (64.0f*density), (int) (64.0f*density), true).extractAlpha();
		setShade(shade);
		
		this.label=label;
	}
	public void setShade(int shadeColor)
	{
		int shade[];
		
		shade = new int[2];
		
		// An unknown shade keeps the two zero entries, which give a fully transparent gradient.
		switch (shadeColor)
		{
			case SHADE_GRAY :
				shade = new int[] { 0xFFCCCCCC, 0xFF444444 };
				break;
			case SHADE_BLUE :
				shade = new int[] { 0xFFCBF7F7, 0xFF51F0ED };
				break;
			case SHADE_MAGENTA :
				shade = new int[] { 0xFFFF00FF, Color.rgb(255, 52, 100) };
				break;
			case SHADE_YELLOW :
				shade = new int[] { 0xFFffff00, 0xFFff7e00 };
				break;
			case SHADE_GREEN :
				shade = new int[] { 0xFF00FF00, 0xFF004F04 };
				break;
			case SHADE_RED :
				shade = new int[] { 0xFFFF00FF, 0xFFff0000 };
				break;
			case SHADE_ORANGE :
				shade = new int[] { 0xFFff7e00, 0xFFff5a00 };
				break;
		}
		// The icon gradient runs from the top colour to the bottom colour over the mask's height
		// and mirrors beyond it.
		shader = new LinearGradient(0.0f, 0.0f, 0.0f, bitmap.getHeight(),
			shade, null, Shader.TileMode.MIRROR);
		// A highlighted label gets a lighter gradient repeating every 10 pixels; otherwise it gets
		// a darker one every 20 pixels.
		if (highlight)
		  textShader = new LinearGradient(0.0f, 0.0f, 0.0f, 10,
			new int[]{ 0xFFFFFFFF, 0xFFCCCCCC }, null, Shader.TileMode.MIRROR);
		else 
		  textShader = new LinearGradient(0.0f, 0.0f, 0.0f, 20,
					new int[]{ 0xFFCCCCCC, 0xFF444444 }, null, Shader.TileMode.MIRROR);		  	
	}
	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		
		Paint p= new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(7.0f*density);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setFakeBoldText(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setShader(textShader);
		p.setAntiAlias(true);
		Rect bounds = new Rect();
		
		p.getTextBounds(label, 0, label.length(), bounds);
		
		canvas.drawText(label, width/2, height-bounds.height(), p);
		p.setShader(shader);
		// Drawing an alpha-only bitmap with a shaded paint fills the mask's shape with the icon
		// gradient.
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, p);
		
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * The alpha and colour filter calls ignore their arguments, so neither changes what draw
	 * paints.
	 */
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

}
