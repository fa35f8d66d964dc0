/*
 * A layout widget that lets the user take a photo with the camera app or pick one from the
 * gallery, shows it upright, lets them rotate it, and uploads it as a multipart POST to the first
 * destination URL in its configuration. Button clicks launch the external activity through the
 * hosting Activity. The widget learns of the result through onListener("refresh"), because the
 * constructor registers it as Util.listenerCamera; a picked image's URI is read from
 * Util.chosenURI. The task field records which request was made last, and path holds the file that
 * postFile sends. Both must be set before a refresh or a "Yes" in the send dialog arrives. The
 * upload runs on a background thread and reports back through toasts posted on the UI thread.
 */
package com.caltevan.mediaguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

import se.lindab.taksystem2.R;

public class WidgetCamera extends RelativeLayout implements View.OnClickListener, Listener {

	final String TAG = "WidgetCamera";

	/**
	 * Request codes handed to startActivityForResult, so the hosting Activity can tell a gallery
	 * result from a camera result.
	 */
	final int M_SELECT_IMAGE = 1234;
	final int M_TAKE_IMAGE = 9999;
	/**
	 * File in the external storage root that the camera writes to and that the rotate buttons
	 * overwrite.
	 */
	final String imageFileName = "temp.jpg";

	/**
	 * Records which activity was launched last; imageWasPickedOrTaken reads it to choose where the
	 * picture's path comes from.
	 */
	private enum Camera_Task {
		TASK_TAKE_PICTURE,
		TASK_PICK_PICTURE
	}

	Button btnPickImage;
	ImageButton btnStartCamera, btnRotateLeft, btnRotateRight;
	ImageView imageView;
	Context context;
	SaxParserConfigData.Page.Widget m_conf;

	/**
	 * File URI of temp.jpg for camera shots, Util.chosenURI for picks; while null, a refresh only
	 * shows an error toast.
	 */
	Uri mCapturedImageURI;
	Camera_Task task;
	Bitmap bitmap;
	/**
	 * True only while imageView shows a bitmap decoded by this widget; it guards recycling and
	 * rotation.
	 */
	boolean imageViewHasImage;
	/**
	 * Absolute path of the file that postFile uploads.
	 */
	String path; 

	/**
	 * Registering in Util.listenerCamera means a later WidgetCamera replaces this one as the
	 * receiver of refresh messages.
	 */
	public WidgetCamera(Context context, SaxParserConfigData.Page.Widget conf,	SetupWidgetInterface callBack) {
		super(context);
		m_conf = conf;
		// onClick and showToast cast this to Activity, so the widget must be created with an
		// Activity context.
		this.context = getContext();

		connectUI();
		imageViewHasImage = false;
		Util.listenerCamera = this;
	}
	
	private void connectUI() {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.camerawidget, null);
		// Inflated with a null root, so the size is given here and the inflated layout fills the
		// widget.
		addView(rl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		imageView = (ImageView) findViewById(R.id.cameraWidget_imageView);
		btnStartCamera = (ImageButton) findViewById(R.id.cameraWidget_imageButton_startCamera);
		btnStartCamera.setOnClickListener(this);
		btnPickImage = (Button) findViewById(R.id.cameraWidget_button_pickImage);
		btnPickImage.setOnClickListener(this);

		btnRotateLeft = (ImageButton) findViewById(R.id.cameraWidget_ImageButtonRotateLeft);
		btnRotateLeft.setOnClickListener(this);
		btnRotateRight = (ImageButton) findViewById(R.id.cameraWidget_ImageButtonRotateRight);
		btnRotateRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cameraWidget_button_pickImage) {
			Log.d(TAG, "Pick image");
			task = Camera_Task.TASK_PICK_PICTURE;
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity)context).startActivityForResult(i, M_SELECT_IMAGE);
		}
		else if(v.getId() == R.id.cameraWidget_imageButton_startCamera) {
			Log.d(TAG, "Start camera");
			task = Camera_Task.TASK_TAKE_PICTURE;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera app write the full-size picture to temp.jpg; the same
			// URI is kept so the refresh check sees a non-null URI.
			File file = new File(Environment.getExternalStorageDirectory(), imageFileName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			mCapturedImageURI = Uri.fromFile(file);
			((Activity)context).startActivityForResult(intent, M_TAKE_IMAGE);
		}
		else if(v.getId() == R.id.cameraWidget_ImageButtonRotateLeft || v.getId() == R.id.cameraWidget_ImageButtonRotateRight) {
			// Rotation does nothing until a picture has been loaded.
			if(imageViewHasImage) {
				Drawable drawable = imageView.getDrawable();
				if(drawable instanceof BitmapDrawable){
					BitmapDrawable BD =(BitmapDrawable) drawable;
					Bitmap bitmap = BD.getBitmap();
					// Left turns -90 degrees and right turns 90; either way a 640x480 picture
					// becomes 480x640.
					int angle;
					if(v.getId() == R.id.cameraWidget_ImageButtonRotateLeft) {
						angle = -90;
					} else {
						angle = 90;
					}
					bitmap = rotateBitmapPressed(bitmap, angle);
					imageView.setImageBitmap(bitmap);

					// Overwrite the stored picture with the rotated one
					String dirPath = Environment.getExternalStorageDirectory().toString();
					OutputStream fOut = null;
					File file = new File(dirPath, imageFileName);
					try {
						fOut = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return; // the rotated picture is shown but can't be stored or sent
					}
					// Stored as JPEG at quality 90.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90 , fOut);

					try {
						fOut.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Pointing path at the rewritten file makes a "Yes" in the dialog send the
					// rotated version.
					path = Environment.getExternalStorageDirectory()+"/"+imageFileName;
					createAlertDialog();
				}
			}
		}
	}

	@Override
	public void onListener(String listener) {
		// Only a "refresh" message (any letter case) loads the new picture; other messages are
		// ignored.
		if(listener.equalsIgnoreCase("refresh")) {
			imageWasPickedOrTaken();
		}
	}

	/**
	 * Returns a new bitmap and leaves the source as it is; filtering is on, and for 90-degree
	 * turns width and height swap.
	 */
	private Bitmap rotateBitmapPressed(Bitmap bitmap, int angle) {
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		return rotatedBitmap;
	}

	private void imageWasPickedOrTaken() {
		// If task was never set, the else branch runs and the temp.jpg path is used.
		if(task == Camera_Task.TASK_PICK_PICTURE) {
			mCapturedImageURI = Util.chosenURI;
			path = getRealPathFromURI(mCapturedImageURI);
		} else {
			// This path is never null, but the file may be missing or stale when the camera was
			// cancelled; decoding then decides the outcome.
			path = Environment.getExternalStorageDirectory() + "/"+imageFileName;
		}
		// A provider without a file path for the picture gives no path
		if(mCapturedImageURI == null || path == null) {
			Util.showToast(context, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("An-error-occurred") + ". " + ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Try-again"), Util.Toast_DisplayTime.SHORT);
		} else {
			if(imageViewHasImage) {
				// The old bitmap is recycled before the new one is decoded, which is why a failed
				// decode below must clear the view.
				recycleOldBitmap();
			}
			Bitmap bitmap = getRotatedBitmap(path);
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageViewHasImage = true;
				createAlertDialog();
			} else if(imageViewHasImage) {
				// The old bitmap is recycled and can't be drawn again
				imageView.setImageDrawable(null);
				imageViewHasImage = false;
			}
		}
	}

	private void recycleOldBitmap() {
		Drawable drawable = imageView.getDrawable();
		if(drawable instanceof BitmapDrawable){
			BitmapDrawable BD =(BitmapDrawable) drawable;
			Bitmap bitmap = BD.getBitmap();
			bitmap.recycle();
		}
	}

	// Decodes the file and rotates it upright according to its EXIF orientation
	private Bitmap getRotatedBitmap(String path) {
		// Returns null when decoding fails or runs out of memory. If reading EXIF fails, or memory
		// runs out while rotating, the decoded bitmap is returned unrotated.
		Bitmap bitmap = null;
		try {
			File file = new File(path);
			try {
				bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (bitmap == null)
				return null; // no file, or not a picture
			ExifInterface exif = new ExifInterface(file.getPath());
			// A missing tag defaults to 1 (normal). For example ORIENTATION_ROTATE_90 (6) turns
			// the picture 90 degrees clockwise, and mirrored orientations fall through to 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			int angle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} 
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} 
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			}
			else {
				angle = 0;
			}
			Matrix mat = new Matrix();
			mat.postRotate(angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		} catch (IOException e) {
			Log.d(TAG, "-- Error in setting image: " + e.toString());
		} catch (OutOfMemoryError oom) {
			Log.d(TAG, "-- OOM Error in setting image. " + oom.toString());
		}
		return bitmap;
	}

	/**
	 * Reads the media store ORIENTATION column for the URI; it gives -1 unless the query returns
	 * exactly one row.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		int orientation = -1;
		if (cursor.getCount() != 1) {
			cursor.close();
			return -1;
		}
		cursor.moveToFirst();
		orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}

	/**
	 * Shows a two-item list; only item 0 ("Yes") starts an upload, while "No" or dismissing does
	 * nothing.
	 */
	private void createAlertDialog() {
		String title = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Do-you-want-to-send-the-picture");
		String choice0 = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Yes");
		String choice1 = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("No");
		final String [] items = new String[] {choice0, choice1};			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0){
					// postFile only starts a thread, so failures during the upload itself are not
					// caught here.
					try {
						postFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
		}
		);
		builder.show();
	}

	/**
	 * path and the destination URL are read when the thread runs, not when postFile is called.
	 */
	public void postFile() {
		Thread t = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(m_conf.destinations.getFirst().destinationURL);
				File file = new File(path);
				// A single part named "files[]" with content type image/jpeg carries the picture
				// file.
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file, "image/jpeg");
				mpEntity.addPart("files[]", cbFile);
				httppost.setEntity(mpEntity);
				Log.d(TAG, "Executing request " + httppost.getRequestLine());
				HttpResponse response = null;
				try {
					response = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// No response because of a protocol or I/O error: show the error toast and release
				// the connection manager before leaving.
				if (response == null) {
					showToast(false);
					httpclient.getConnectionManager().shutdown();
					return;
				}
				HttpEntity resEntity = response.getEntity();
				Log.d(TAG, "Response: " + response.getStatusLine());
				if (resEntity != null) {
					try {
						String tmp = EntityUtils.toString(resEntity);
						Log.d(TAG, "resEntity: " + tmp);
						// The upload succeeded when the server returns a value after the colon
						String[] parts = tmp.split(":");
						// For example, "id:42" splits into ["id","42"] and counts as success,
						// while "error:" splits into just ["error"] because split drops trailing
						// empty strings, and a body with no colon also fails.
						if(parts.length > 1 && !parts[1].equalsIgnoreCase("")) {
							showToast(true);
						} else {
							showToast(false);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (resEntity != null) {
					try {
						// Consuming the entity releases the connection before the manager is shut
						// down.
						resEntity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				httpclient.getConnectionManager().shutdown();
			}
		};
		t.start();
	}

	/**
	 * Called from the upload thread, so the toast is posted through runOnUiThread; success chooses
	 * the "Picture-sent" text.
	 */
	private void showToast(final boolean success) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				if(success) {
					Util.showToast(context, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Picture-sent"), Util.Toast_DisplayTime.LONG);
				} else {
					Util.showToast(context, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("An-error-occurred"), Util.Toast_DisplayTime.LONG);
				}
			}
		});
	}

	/**
	 * Looks up the DATA column for a content URI. It returns null when the column is absent or the
	 * query gives no cursor, because the NullPointerException is caught too.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String realPath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index;
		try {
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		} catch (Exception e) {
			return realPath;
		}
		cursor.moveToFirst();
		realPath = cursor.getString(column_index);
		cursor.close();
		return realPath;
	}
}
