/*
 * Builds and sends a representment for one pending dispute. It shows the terminal and dispute
 * identifiers, and collects a CC email, a note and up to three photos, which it posts through an
 * async "SendPendingDisputeEmail" request. The dispute map comes from the application's object
 * holder, as on the detail screen. Tapping a photo slot stores its index in photo and opens a
 * chooser dialog. The gallery or camera result comes back to onActivityResult, which decodes the
 * image at half size; AssignImage then compresses it to JPEG, Base64-encodes it and stores it in
 * the field for that slot. The literal "(null)" marks an empty slot or an empty email, both when
 * choosing a dialog and in the request sent.
 */
package com.lanleto.tms.alerts.disputes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.kobjects.base64.Base64;

public class PendingDisputeRepresent extends TMSActivity implements View.OnClickListener {
	private Global global;
	/**
	 * Dialog ids for the image chooser without and with a remove option; since Menu.FIRST is 1,
	 * they are 1 and 2, which are distinct from SEND_REPRESENTMENT (5).
	 */
	private static final int OPTIONS_MENU = Menu.FIRST;
	private static final int OPTIONS_MENU2 = Menu.FIRST + 1;
	/**
	 * Dialog id for the progress dialog shown while the request runs.
	 */
	private static final int SEND_REPRESENTMENT = 5;
	/*
	 * Request code for image picker activity (get image from desktop)
	 */
	private static final int SELECT_IMAGE = 3;
	/*
	 * Request code for camera activity
	 */
	private static final int PICK_FROM_CAMERA = 4;

	/**
	 * Each photo field holds either a Base64 JPEG or the "(null)" marker for an empty slot, and is
	 * sent to the server as is.
	 */
	private String photo_one = "(null)";
	private String photo_two = "(null)";
	private String photo_three = "(null)";
	/**
	 * The slot (1 to 3) that the next AssignImage or RemoveImage call writes to; onClick sets it
	 * before the chooser opens, and it must not change until the picker returns.
	 */
	private int photo = 1;
	private String terminalID;
	private RepresentmentSendTask sendTask;
	private HashMap<String, String> rawData;
    /**
     * For the camera, this is set before launch to the file the camera writes to; for the gallery,
     * it is set from the returned intent.
     */
    private Uri imageUri;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(PendingDisputeRepresent.class);

		try {
			getRawData();
			terminalID = getIntent().getStringExtra("TerminalId");
		} catch (Exception e) {
			e.printStackTrace();
		} 

		// Same guard as on the detail screen: with no dispute map there is nothing to send, so the
		// screen closes before the layout is set.
		if (rawData == null) {
			Toast.makeText(this, "No data to display", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		setContentView(R.layout.pending_dispute_represent);

		loadData();

	}

	private void getRawData() {
		// Unchecked cast; a ClassCastException is caught in onCreate and leaves rawData null.
		rawData = (HashMap<String, String>) global.getObjectHolder();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_search);

        return true;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater blowUp = getMenuInflater();
		blowUp.inflate(R.menu.representment, menu);
		// Because false | x equals x, the return value is simply what the action bar helper
		// returns.
		result |= getActionBarHelper().onCreateOptionsMenu(menu);
		return result;
	}

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_send:
			SendMessage();
			return true;

		case R.id.menu_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);

		}
	}

	/**
	 * The Send button and the send menu item both call this, and each call starts a separate
	 * request.
	 */
	private void SendMessage() {
		String email = ((EditText) findViewById(R.id.ccmail)).getText()
				.toString();

		// An empty CC field is sent as the "(null)" marker, the same convention the photo fields
		// use.
		if (TextUtils.isEmpty(email)) {
			email = "(null)";
		}

		String note = ((EditText) findViewById(R.id.note)).getText().toString();
		// The user id from the application object, sent as a decimal string.
		String userID = Integer.toString(global.getUserID());

		HashMap<String, String> kv = new HashMap<>();
		kv.put("userID", userID);
		kv.put("emailCC", email);
		// The server's adjustmentID parameter is filled from the map's networkAdjustmentID value.
		kv.put("adjustmentID", rawData.get("networkAdjustmentID"));
		kv.put("messageNumber", rawData.get("messageNumber"));
		kv.put("note", note);
		kv.put("base64ImageString1", photo_one);
		kv.put("base64ImageString2", photo_two);
		kv.put("base64ImageString3", photo_three);

		// A new task object is built for every send and kept in sendTask.
		sendTask = new RepresentmentSendTask();
		sendTask.execute(kv);
	}

	private class RepresentmentSendTask extends AsyncDataSetRequest {

		public RepresentmentSendTask() {
			super(PendingDisputeRepresent.this, "SendPendingDisputeEmail");
		}

        @Override
		protected void onPreExecute() {
			// Triggers onCreateDialog with SEND_REPRESENTMENT, which builds the progress dialog.
			showDialog(SEND_REPRESENTMENT);
		}

        @Override
		protected void onCancelled() {
			// removeDialog dismisses the dialog and discards it, so the next showDialog builds a
			// fresh one.
			removeDialog(SEND_REPRESENTMENT);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet result) {
			removeDialog(SEND_REPRESENTMENT);
			// A null result shows a generic error and keeps the screen open, so the user can send
			// again.
			if (result == null) {
				Toast.makeText(PendingDisputeRepresent.this,
						"Unexpected error when uploading picture. Try again.",
						Toast.LENGTH_LONG).show();
				return;
			}

			// Reads "isSuccess" from the first row of the first table; Boolean.parseBoolean treats
			// only "true" (any case) as true, so null or any other value takes the error branch
			// and shows errorMsg.
			if (Boolean.parseBoolean(result.getTable(0).getRow(0)
					.get("isSuccess"))) {
				Toast.makeText(PendingDisputeRepresent.this,
						"Sent successfully.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else {
				String msg = result.getTable(0).getRow(0).get("errorMsg");
				Toast.makeText(PendingDisputeRepresent.this, msg,
						Toast.LENGTH_LONG).show();
				return;
			}

		}
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			SendMessage();
			break;
		case R.id.dispute_photo_one:
			// The slot index is set before the dialog opens: an empty slot gets the chooser
			// without "remove", a filled slot the one with it.
			photo = 1;
			if ("(null)".equals(photo_one))
				showDialog(OPTIONS_MENU);
			else
				showDialog(OPTIONS_MENU2);
			break;
		case R.id.dispute_photo_two:
			photo = 2;
			if ("(null)".equals(photo_two))
				showDialog(OPTIONS_MENU);
			else
				showDialog(OPTIONS_MENU2);
			break;
		case R.id.dispute_photo_three:
			photo = 3;
			if ("(null)".equals(photo_three))
				showDialog(OPTIONS_MENU);
			else
				showDialog(OPTIONS_MENU2);
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			super.onClick(v);
			return;
		}
	}

	private void loadData() {
		((TextView) findViewById(R.id.terminal_id)).setText(terminalID);
		((TextView) findViewById(R.id.message_number)).setText(rawData
				.get("messageNumber"));
		((TextView) findViewById(R.id.network_adjustment)).setText(rawData
				.get("networkAdjustmentID"));
	}

	//Gets called when a photo is taken on the phone or is selected from gallery.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled picker or camera leaves the slot and its preview unchanged.
		if (resultCode!= Activity.RESULT_OK) {
			return;
		}
		try{
		switch (requestCode) {
	
		case SELECT_IMAGE:
				// A null result intent throws here and is caught by the outer catch.
				imageUri = data.getData();

				if (imageUri != null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 2 decodes at half the width and height, so 4000x3000
						// becomes 2000x1500, a quarter of the pixels.
						options.inSampleSize = 2;
						// The permission request is asynchronous, so the decode below runs without
						// waiting for the user's answer.
						verifyStoragePermissions(this);
						// decodeStream returns null for undecodable data, and AssignImage then
						// fails at compress and shows "Error converting image."
						AssignImage(BitmapFactory.decodeStream(getContentResolver()
								.openInputStream(imageUri), null, options));

					} catch (OutOfMemoryError e) {
										// OutOfMemoryError is an Error, not an Exception, so it
										// needs its own catch to show this message.
										Toast.makeText(this,
												"Not enough memory to load image. Try again.",
												Toast.LENGTH_LONG).show();
										e.printStackTrace();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			break;
		case PICK_FROM_CAMERA:
		ContentResolver cr = getContentResolver();
		try {
			// Notifies content observers that the file at imageUri has changed; a failure here is
			// only logged and decoding still proceeds.
			cr.notifyChange(imageUri, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
			try {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;		
				
				verifyStoragePermissions(this);
				AssignImage(BitmapFactory.decodeStream(
					getContentResolver().openInputStream(imageUri), null,options));
				// This break exits the switch on success; after a caught failure, control reaches
				// the break below instead.
				break;
	
				} catch (OutOfMemoryError e) {
								Toast.makeText(this,
									"Not enough memory to load camera image. Try again.",
									Toast.LENGTH_LONG).show();
								e.printStackTrace();
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}

	private void AssignImage(final Bitmap bm) {
	
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Re-encodes at JPEG quality 70; if compress returns false, the slot keeps its
			// previous value.
			if (!bm.compress(Bitmap.CompressFormat.JPEG,70, baos)) {
								Toast.makeText(this,"Image could not be converted.",Toast.LENGTH_LONG).show();
				return;
			}

			final String encoded = Base64.encode(baos.toByteArray());
	
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The preview shows the decoded bitmap, while the stored string is the quality-70 JPEG
			// made from it.
			switch (photo) {
			case 1:
				photo_one = encoded;
				((ImageView) findViewById(R.id.dispute_photo_one)).setImageBitmap(bm);
				break;
			case 2:
				photo_two = encoded;
				((ImageView) findViewById(R.id.dispute_photo_two)).setImageBitmap(bm);
				break;
			case 3:
				photo_three = encoded;
				((ImageView) findViewById(R.id.dispute_photo_three)).setImageBitmap(bm);
				break;
			}

		} catch (OutOfMemoryError e) {
						Toast.makeText(this,"Not enough memory to convert image.",Toast.LENGTH_LONG).show();
						e.printStackTrace();
		} catch (Exception e) {
				Toast.makeText(this,"Error converting image.",Toast.LENGTH_LONG).show();
				e.printStackTrace();
		}

	}

	private void GetFromGallery() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_IMAGE);
	}

	private void GetFromCamera() {
        try {
             Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
       
             // Every capture uses the same file name in external storage, but each slot already
             // holds its own Base64 copy, so overwriting the file does not change earlier slots.
             File file = new File(Environment.getExternalStorageDirectory(),"scpicrepresent.jpg");
             intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
             // Stored before launch because the camera's result intent is not used to locate the
             // image.
             imageUri = Uri.fromFile(file);
            startActivityForResult(intent, PICK_FROM_CAMERA);
         
             
        } catch (Exception e) {
             // Any failure while building or starting the camera intent shows this toast instead
             // of opening the camera.
             Toast.makeText(this, "Camera feature is not available",                      Toast.LENGTH_SHORT).show();
        }
	}

	private void RemoveImage() {

		switch (photo) {
		case 1:
			// Restores the "(null)" marker and the camera placeholder, so the next tap on this
			// slot opens the chooser without "remove".
			photo_one = "(null)";
			((ImageView) findViewById(R.id.dispute_photo_one))
					.setImageResource(R.drawable.camera);
			break;
		case 2:
			photo_two = "(null)";
			((ImageView) findViewById(R.id.dispute_photo_two))
					.setImageResource(R.drawable.camera);
			break;
		case 3:
			photo_three = "(null)";
			((ImageView) findViewById(R.id.dispute_photo_three))
					.setImageResource(R.drawable.camera);
			break;
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		// Returns the DATA column of the first row; with an empty cursor, moveToFirst returns
		// false and getString throws.
		Cursor cursor = this.managedQuery(contentUri, new String[] {  MediaStore.Images.Media.DATA}, null,null,null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together in one prompt.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not have permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Only the write permission is checked; if it is already granted, nothing is requested.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }

    }

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dlgBuilder = null;
		DialogInterface.OnClickListener listener = null;

		switch (id) {
		case OPTIONS_MENU:
			dlgBuilder = new AlertDialog.Builder(this).setCancelable(true);
			listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					// Positions follow R.array.image_menu: 0 is gallery, 1 is camera, 2 is cancel;
					// any other index shows a toast, so the array order must match.
					switch (which) {
					case 0:
						GetFromGallery();
						break;
					case 1:
						GetFromCamera();
						break;
					case 2:
						// Cancel
						break;
					default:
						Toast.makeText(getApplicationContext(),	"Function " + which + " is not available.",
												Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};

			// The select_image string is formatted with an empty string as its argument.
			dlgBuilder.setTitle(String.format(
					getString(R.string.select_image), ""));
			dlgBuilder.setItems(R.array.image_menu, listener);
			dialog = dlgBuilder.create();
			break;

		case OPTIONS_MENU2:
			dlgBuilder = new AlertDialog.Builder(this).setCancelable(true);
			listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					// R.array.image_menu2 inserts "remove" at position 2 and moves cancel to 3.
					switch (which) {
					case 0:
						GetFromGallery();
						break;
					case 1:
						GetFromCamera();
						break;
					case 2:
						RemoveImage();
						break;
					case 3:
						// Cancel
						break;
					default:
						Toast.makeText(getApplicationContext(),
								"Function " + which + " is not available.",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
		
			dlgBuilder.setTitle(String.format(
					getString(R.string.select_image), ""));
			dlgBuilder.setItems(R.array.image_menu2, listener);
			dialog = dlgBuilder.create();
			break;

		case SEND_REPRESENTMENT:
			// An indeterminate progress dialog; the value returned by global.setProgressDialog is
			// what this dialog id uses.
			dialog = global.setProgressDialog(ProgressDialog.show(
					PendingDisputeRepresent.this, "", getString(R.string.send_representment),
					true));
			break;

		default:
			// Ids not handled here are passed to the base class.
			return super.onCreateDialog(id);
		}
		return dialog;
	}

}
