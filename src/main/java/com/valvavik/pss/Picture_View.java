/*
 * Displays the image file whose path arrives in the "picture" extra. It decodes the file, halves
 * both sides when the width exceeds 200 pixels and shows the result in the ImageView. Any
 * exception is caught and leaves the view without an image, including the one raised by a null
 * bitmap when decoding fails. The streams are closed in finally either way.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Picture_View extends Activity {

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.picture_view);
		Bundle extras = getIntent().getExtras();

		ImageView iView = (ImageView) findViewById(R.id.imageview);
		FileInputStream fileInputStream = null;
		BufferedInputStream in = null;
		String bmpPath = extras.getString("picture");
		try {
			fileInputStream = new FileInputStream(new File(bmpPath));
			in = new BufferedInputStream(fileInputStream);
			bitmap = BitmapFactory.decodeStream(in);

			int  width,height;
			// For example 640×480 becomes 320×240, while 200×150 is shown as is.
			if(bitmap.getWidth()>200){
				width=bitmap.getWidth()/2;
				height=bitmap.getHeight()/2;}
				else{
					width=bitmap.getWidth();
					height=bitmap.getHeight();}
			Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, width,height, true);
			// The decoded original is recycled once a scaled copy exists, to free its pixel
			// memory; at its own size it is the bitmap shown.
			if (smallerBitmap != bitmap)
				bitmap.recycle();
			iView.setImageBitmap(smallerBitmap);

		} catch (Exception e) {

		} finally {
			try {
				if(in != null)
					in.close();
				if(fileInputStream != null)
					fileInputStream.close();
			} catch (Exception ignoredException) {
			}
		}
	}
}
