package com.lanleto.tms.terminals;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSConfirmationDialog;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;

import org.kobjects.base64.Base64;

public class TerminalViewPhoto extends TMSActivity implements View.OnLongClickListener, View.OnClickListener {

	private Global global;
	private Intent queryIntent;

	private String terminalID;
	private String queryAction;

	private TMSConfirmationDialog confirmationDialog;
	private int confirmationAction = 0;
	private static final int OPTIONS_MENU=1;
	/**
	 * Besides being a request code, this value marks a pending delete in confirmationAction and
	 * ConfirmDialog, and SELECT_IMAGE marks a pending upload. Dialog ids and request codes are
	 * separate spaces, so OPTIONS_MENU and REQUEST_EXTERNAL_STORAGE sharing the value 1 does not
	 * clash.
	 */
	private static final int PICK_FROM_CAMERA = 2;
	private static final int SELECT_IMAGE = 1;

	private static final int UPLOADING_PICTURE = 4;
	private static final int DELETING_PICTURE = 5;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private PhotoDataStore photoStore;

	private boolean photoInDb = false;
	private boolean takingPicture = false;

	private Bitmap bm;
	private Uri selectedPicture;

	private SearchManager sm;
	private TerminalPhotosTask mPhotoTask;
	private TerminalPhotosUploadTask mPhotoUploadTask;
	private TerminalPhotosDeleteTask mPhotoDeleteTask;
	private String exifDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		global=(Global)getApplication();
		currentClass = global.setCurrentClass(TerminalViewPhoto.class);

		sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        sm.setOnCancelListener(new SearchManager.OnCancelListener() {
            public void onCancel() {
            	// A search cancelled before any terminal was chosen leaves nothing to show, so the
            	// activity closes. With a terminal already loaded it stays open.
            	if (terminalID == null || terminalID.length() == 0) {
                	//user cancelled the search and there is no terminal to show
                	InvokeOverviewOrFinish();
            	}
            }
        });

		setContentView(R.layout.terminal_overview_photo);

        //retrieve the data store
        Object data = getLastNonConfigurationInstance();
		// No retained store means a fresh start: build state from the launching intent. Otherwise
		// reuse the store kept across the configuration change and redraw its photo without asking
		// the server again.
		if (data == null) {
				//create the data store
				photoStore = new PhotoDataStore();
				// -- Initialize the variables in the data store
				queryIntent = getIntent();
				photoStore.category = queryIntent.getIntExtra("Category",0);
				photoInDb = queryIntent.getBooleanExtra("ImageOnDB",false);
				handleIntent();
		} else {
			photoStore = (PhotoDataStore) data;
			terminalID = photoStore.terminalID;
			photoInDb = photoStore.photoInDb;
			showTerminalPhoto(photoStore.getPhoto());
		}
    }

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		//retrieve the data store
		Object data = getLastNonConfigurationInstance();
		if (data == null) {
				// Read the old category before replacing the store, so an intent without a
				// "Category" extra keeps the current one.
				int category = photoStore.category;
				//create the data store
				photoStore = new PhotoDataStore();
				photoStore.category = intent.getIntExtra("Category",category);
				handleIntent();
		} else {
			photoStore = (PhotoDataStore) data;
			showTerminalPhoto(photoStore.getPhoto());
		}
	}

	/*
	 * The DataStore Object is returned to the engine so the state of the current
	 * screen can be retrieved when it is re-created.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		// Copy the activity fields into the store, since the else branch of onCreate restores
		// terminalID and photoInDb only from it.
		photoStore.terminalID = terminalID;
		photoStore.photoInDb = photoInDb;
		return photoStore;
	}

	/**
	 * Looks at the action of the current Intent and populates the terminal id from the data uri or the extras
	 */
	private void handleIntent() {
		//Check if search action was requested
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		// check for search action
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			// handle only if "view" was requested

			// in this case this is an URI based search and it was called to
			// browse an URL from scanning and pass the item id here
			terminalID = "";
			//1. try to retrieve it using the uri...
			Uri query = null;
			try {
				//a. try using Uri
				query = queryIntent.getData();
			}catch (Exception ex){ex.printStackTrace();
			}
			if (query != null){
				terminalID = query.getLastPathSegment();
				// Only the first 8 characters are kept, then trimmed. For example "1234567 9"
				// becomes "1234567 " and then "1234567".
				if (terminalID.length()>8) terminalID=terminalID.substring(0, 8).trim();
			}else{
				//B. no uri was passed>>try to get it from our bundle
				terminalID = queryIntent.getStringExtra("TerminalId");
			}
			//C. If this fails, then use the search dialog to allow the user to search by item name
			if (TextUtils.isEmpty(terminalID)) { onSearchRequested(); return;   }

			setTitle(getTitle() + " - " + terminalID); //Concatenate Keyword
			// Load from the server only when the caller says a photo exists; otherwise go straight
			// to the add options.
			if (photoInDb) {
				loadPhoto();
			} else {
				showDialog(OPTIONS_MENU);
			}
		}
	}


	/* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	getMenuInflater().inflate(R.menu.photo_view, menu);

		boolean retvalue = false;

		// The menu is shown only if the action bar helper returns true; the inflated items alone
		// do not decide it.
		retvalue |= getActionBarHelper().onCreateOptionsMenu(menu);

        return retvalue;
    }

    @Override
	public boolean onMenuItemSelected(int featureId,  MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menu_refresh:
	        	loadPhoto();
	            return true;
	        case R.id.menu_camera:
				GetFromCamera();
	            return true;
	        case R.id.menu_gallery:
				GetFromGallery();
	            return true;
	         case R.id.menu_deleteimage:
				// PICK_FROM_CAMERA here means "confirm delete", not "open camera"; onClick routes
				// it to deletePhoto().
				ShowConfirmationDialog(PICK_FROM_CAMERA);
	            return true;

        }

        return super.onMenuItemSelected(featureId, item);
	}

    public boolean onPrepareOptionsMenu (Menu menu) {
    	// Delete is hidden while no bitmap is shown, and refresh while the server has no photo for
    	// this category.
    	if (bm==null){
        	MenuItem mi = menu.findItem(R.id.menu_deleteimage);
        	mi.setEnabled(false);
            mi.setVisible(false);
    	}
    	if (!photoInDb){
        	MenuItem mi = menu.findItem(R.id.menu_refresh);
        	mi.setEnabled(false);
        	mi.setVisible(false);
    	}

    	return true;
    }

	public void onPause(){
		super.onPause();
		//kill the thread if it's running
		if ( mPhotoTask!= null &&  mPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			// Cancelling makes the task skip onPostExecute, and its onCancelled removes the
			// progress dialog.
			mPhotoTask.cancel(true); //Interrupt the process if the thread is still running!
		}
		if ( mPhotoUploadTask!= null &&  mPhotoUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
			mPhotoUploadTask.cancel(true); //Interrupt the process if the thread is still running!
		}
		if ( mPhotoDeleteTask!= null &&  mPhotoDeleteTask.getStatus() == AsyncTask.Status.RUNNING) {
			mPhotoDeleteTask.cancel(true); //Interrupt the process if the thread is still running!
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		//load the photo again if its request was cancelled
		if ( mPhotoTask!= null &&  mPhotoTask.isCancelled()) {
			loadPhoto();
		}
	}

	/************************ HELPER FUNCTIONS *********************************/
	private void InvokeOverviewOrFinish(){
		finish();
	}
	/******************** EVENT HANDLERS *****************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public boolean onLongClick(View view) {
		showDialog(OPTIONS_MENU);
		return true ;
	}

	//Button Action:
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case android.R.id.button1: //confirmation button pressed
			//Dismiss the dialog
			confirmationDialog.dismiss();
			switch(confirmationAction){
			case SELECT_IMAGE: //request to upload an image
				uploadPhoto();
				break;
			case PICK_FROM_CAMERA:
				deletePhoto();
				break;

			}
			break;
		case android.R.id.button3: //CANCEL BUTTON pressed
			confirmationDialog.cancel();
			// Backing out of an upload puts back the server photo. With none, the preview is
			// cleared and the add options reopen.
			if(confirmationAction==SELECT_IMAGE){
				DataSet photo = photoStore.getPhoto();
				if (photo==null){
					((ImageView)findViewById(R.id.terminal_photo)).setImageBitmap(null);
					showDialog(OPTIONS_MENU);
				}else{
					showTerminalPhoto(photo);
				}
			}
			break;
		}

	}
	/*************** Data Store Class *********************************/
	private class PhotoDataStore {

		public int category=0;
		public String terminalID;
		public boolean photoInDb;

		protected DataSet photo; //All other items are embedded. A table groups the fields together
		public Uri imageUri;



		public void setPhoto(DataSet n){
			photo = n;
		}

		public DataSet getPhoto(){
	    	return photo;
		}


	}

	private class TerminalPhotosTask extends AsyncDataSetRequest { 
		public TerminalPhotosTask() {
			super(TerminalViewPhoto.this, "GetTerminalPhoto"); 
		}

    	@Override
    	protected void onPreExecute() {
    		//this is the dialog name to reference(in this class)
    		showDialog(1000);
    	}

		@Override
		protected void onCancelled() {
			//remove dialog from display, then call onPostExecute
			removeDialog(1000); 
			super.onCancelled();
		}    	

	    @Override
	    protected void onPostExecute(final DataSet result) {
	    	removeDialog(1000);
	    	showTerminalPhoto(result); 
	    }
	}

	private class TerminalPhotosUploadTask extends AsyncDataSetRequest { 
		public TerminalPhotosUploadTask() {
			super(TerminalViewPhoto.this, "SaveTerminalPhoto"); 
		}
		public TerminalPhotosUploadTask(String method) {
			super(TerminalViewPhoto.this, method);
		}

    	@Override
    	protected void onPreExecute() {
    		showDialog(UPLOADING_PICTURE);
    	}

		@Override
		protected void onCancelled() {
			//remove dialog from display, then call onPostExecute
			removeDialog(UPLOADING_PICTURE); 
			super.onCancelled();
		}    	

	    @Override
	    protected void onPostExecute(final DataSet result) {
	    	removeDialog(UPLOADING_PICTURE);
	    	//First check if the process was a success
	    	if (result == null){
	    		Toast.makeText(TerminalViewPhoto.this , "Unexpected error when uploading picture. Try again." , Toast.LENGTH_LONG).show();
	    	}else{
	    		// parseBoolean gives false for a missing value or anything other than "true" (any
	    		// case), so such rows count as failure. The first row of the first table must
	    		// exist, or this throws.
	    		boolean isSuccess=Boolean.parseBoolean(result.getTable(0).getRow(0).get("isSuccess"));
	    		// On success the caller gets "Upload" and the category, and the activity closes.
	    		// On failure it stays open so the user can retry.
	    		if (isSuccess){
		    		Intent data = new Intent();
		    		data.putExtra("Operation","Upload");
		    		data.putExtra("Category",photoStore.category);
		    		setResult(RESULT_OK, data);
		    		InvokeOverviewOrFinish();
	    		}else{
		    		String strError = result.getTable(0).getRow(0).get("errorMsg");
		    		Toast.makeText(TerminalViewPhoto.this , strError, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    }
	}

	private class TerminalPhotosDeleteTask extends AsyncDataSetRequest {
	    public TerminalPhotosDeleteTask() {
	            super(TerminalViewPhoto.this, "DeleteTerminalPhoto");
	    }

    	@Override
    	protected void onPreExecute() {
    		showDialog(DELETING_PICTURE);
    	}

		@Override
		protected void onCancelled() {
			//remove dialog from display, then call onPostExecute
			removeDialog(DELETING_PICTURE); 
			super.onCancelled();
		}

	    @Override
	    protected void onPostExecute(final DataSet result) {
	    	removeDialog(DELETING_PICTURE);
	    	if (result==null){
	    		Toast.makeText(TerminalViewPhoto.this , "Unexpected error when deleting picture. Try again." , Toast.LENGTH_LONG).show();
	    		setResult(RESULT_CANCELED);
	    		InvokeOverviewOrFinish();
	    	}else{
	    		boolean isSuccess=Boolean.parseBoolean(result.getTable(0).getRow(0).get("isSuccess"));
	    		if (isSuccess){
					Intent data = new Intent();
					data.putExtra("Operation","Delete");
					data.putExtra("Category",photoStore.category);
					setResult(RESULT_OK, data);
	    		}else{
		    		String strError = result.getTable(0).getRow(0).get("errorMsg");
		    		Toast.makeText(TerminalViewPhoto.this , strError, Toast.LENGTH_LONG).show();
		    		setResult(RESULT_CANCELED);
	    		}
	    		// Unlike upload, delete closes the activity whatever the server answered; only the
	    		// result code differs.
	    		InvokeOverviewOrFinish();
	    	}
	    }
	    
	}

	
	//standard option selection screen
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches each dialog by id, so this runs only on first use of an id unless
		// removeDialog is called. The options title and item list therefore keep the category and
		// photoInDb seen at first creation.
		switch (id) {
		//OPTIONS MENU

		case OPTIONS_MENU :
			// Not cancelable, so the user must pick an entry. Without a photo the only way out is
			// the Cancel item, which finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			String baseTitle = getString(R.string.terminal_photo_upload_title);
			switch (photoStore.category){
			case 1:
				builder.setTitle(String.format(baseTitle, getString(R.string.terminal_photo_terminal)));
				break;
			case 2:
				builder.setTitle(String.format(baseTitle, getString(R.string.terminal_photo_location)));
				break;
			case 3:
				builder.setTitle(String.format(baseTitle, getString(R.string.terminal_photo_signage)));
				break;
			case 4:
				builder.setTitle(String.format(baseTitle, getString(R.string.terminal_photo_other)));
				break;
			default:
				builder.setTitle(String.format(baseTitle, ""));
			}
			if (photoInDb) {
				builder.setItems(R.array.picture_menu,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Item indices must follow the order of entries in
								// R.array.picture_menu. Reordering the array changes which action
								// each row runs.
								switch (item) {
									case 0: //Pick from Gallery
										GetFromGallery();
										break;
									case 1: //Pick from Camera
										GetFromCamera();
										break;
									case 2: //Delete
										ShowConfirmationDialog(PICK_FROM_CAMERA);
										break;
									case 3: //Refresh
										loadPhoto();
										break;
									case 4: //Cancel
										break;
									default:
										Toast.makeText(getApplicationContext(), "Function " + item + " is not available.", Toast.LENGTH_LONG).show();
								}
							}
						});
			} else {
				builder.setItems(R.array.picture_menu_no_delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Indices follow R.array.picture_menu_no_delete, which has no
								// Delete or Refresh entries.
								switch (item) {
									case 0: //Pick from Gallery
										GetFromGallery();
										break;
									case 1: //Pick from Camera
										GetFromCamera();
										break;
									case 2: //Cancel
										setResult(RESULT_CANCELED);
										InvokeOverviewOrFinish();
										break;
									default:
										Toast.makeText(getApplicationContext(), "Function " + item + " is not available.", Toast.LENGTH_LONG).show();
								}
							}
						});
			}
			return builder.create();
		case DELETING_PICTURE:
	    	return global.setProgressDialog(ProgressDialog.show(this, "" , getString(R.string.deleting_picture), true));
		case UPLOADING_PICTURE:
	    	return global.setProgressDialog(ProgressDialog.show(this, "" , getString(R.string.loading_picture), true));
		}

		return super.onCreateDialog(id);

	}

	/****************************************** HELPER FUNCTIONS **********************/
	private void GetFromGallery(){


		Intent i = new Intent(Intent.ACTION_GET_CONTENT);

		i.setType("image/*");
		startActivityForResult(i, SELECT_IMAGE);
	}

	private void GetFromCamera(){
		try {
			verifyStoragePermissions(this);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//Save Photo File aside for ligther load
			File photo = new File(Environment.getExternalStorageDirectory(),  "scpic.jpg");
			i.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(photo));
			// Kept in the store rather than a field so the path survives a configuration change
			// while the camera app is in front.
			photoStore.imageUri = Uri.fromFile( photo );
			startActivityForResult(i, PICK_FROM_CAMERA);
		} catch (Exception e) {
			Toast.makeText(this, "Camera feature is not available", Toast.LENGTH_SHORT).show();
			return;
		}

	}


	//Result Handler
	protected void onActivityResult(int requestCode, int resultCode,  android.content.Intent data) {
		try{
			if (resultCode == RESULT_OK ) {
				//Device selected file..
				final ImageView imageView = (ImageView) findViewById(R.id.terminal_photo);
				if (requestCode == SELECT_IMAGE){
					// Gallery images get no timestamp on upload; see uploadPhoto.
					takingPicture = false;
					// Picture from gallery
					selectedPicture = data.getData();

		        	if (selectedPicture != null) {
		        		try {

							// Configure byte output stream
							final BitmapFactory.Options options = new BitmapFactory.Options();
							//decrease times to decrease resolution
							options.inSampleSize = 2;
							// Free the old bitmap before decoding to lower the peak memory. An
							// exception after this leaves bm null, which the check further down
							// reports as a failed load.
							if (bm != null) { bm.recycle(); bm = null; }
							bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedPicture), null, options);
						}catch (OutOfMemoryError oom){
							Toast.makeText(this, "Not enough memory to load image.", Toast.LENGTH_LONG).show();
							oom.printStackTrace();
							// With no server photo to fall back on, reopen the options instead of
							// leaving an empty screen.
							if (photoStore.getPhoto() == null) { showDialog(OPTIONS_MENU); return; }
						}catch (Exception e){
							e.printStackTrace();
						}
		        	}else{
		        		//CANCELED SELECTION OF PICTURE
		        		if (photoStore.getPhoto() == null) { showDialog(OPTIONS_MENU); return; }

					}

				} else if (requestCode == PICK_FROM_CAMERA) {
					takingPicture =true;
					//Picture coming from Camera
					//Picture is saved to the file passed as EXTRA_OUTPUT
					final Uri selectedImage = photoStore.imageUri;
					ContentResolver contentResolver = getContentResolver();
					try {
						// Tells observers of that URI that the file was rewritten by the camera.
						contentResolver.notifyChange(selectedImage, null);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 2;
							if (bm != null) { bm.recycle(); bm = null; }
							bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, options);
						}catch (OutOfMemoryError oom){
							Toast.makeText(this, "Not enough memory to load image.", Toast.LENGTH_LONG).show();
							oom.printStackTrace();
							// The catch returns only when there is no server photo to fall back
							// on. Otherwise it finishes with RESULT_CANCELED.
							if (photoStore.getPhoto() == null) { showDialog(OPTIONS_MENU); return;}
							setResult(RESULT_CANCELED);
				    		InvokeOverviewOrFinish();
						}catch (Exception e){
							e.printStackTrace();
						}

					// When the file could not be read, fall back to the small bitmap the camera
					// may return in the "data" extra.
					if (bm == null) {
						try {
							Bundle bndl = data.getExtras();
							bm = (Bitmap) bndl.get("data");
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					try {
						// Orientation is read from the saved file, so a bitmap from the "data"
						// fallback is rotated using that file's tag.
						ExifInterface exif = new ExifInterface(selectedImage.getPath());

						// Now check for the orientation from exif
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);

						switch(orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90: //
								rotateImage(90);
								break;
							case ExifInterface.ORIENTATION_ROTATE_270: //
								rotateImage(270);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180: //
								rotateImage(180);
								break;
							default:
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (bm != null) {
						Calendar c = Calendar.getInstance();
						StringBuilder sb = new StringBuilder();
						Formatter formatter = new Formatter(sb);
						// Layout is yyyy:MM:dd HH:mm:ss, the EXIF date-time form. It is the time
						// the result arrived, not a value read from the file.
						formatter.format("%1$tY:%1$tm:%1$td %1$tT", c);
						exifDate = sb.toString();
					}

				}




				if (bm!=null){ //Image was loaded into a Byte Array
					imageView.setImageBitmap(bm);
					//Load Up the confirmation screen
					ShowConfirmationDialog(SELECT_IMAGE);

				}else{
					Toast.makeText(this, "Could not load the image", Toast.LENGTH_LONG).show();
					// The earlier bitmap was recycled before decoding, so the view must not keep
					// drawing it.
					imageView.setImageBitmap(null); //the picture shown before was recycled
					if (photoStore.getPhoto() == null) showDialog(OPTIONS_MENU); //if complete operation failed and there was no regular image, show the menu to continue working
					else showTerminalPhoto(photoStore.getPhoto()); //else show the regular image again
				}
		} else { 
				//RESULT_CANCELED)
				//check if it failed before and user decides to cancel then
				if (photoStore.getPhoto() == null) showDialog(OPTIONS_MENU);
			}

		
		}catch (Exception ex){
			ex.printStackTrace();
			//Exit back to parent if it fails
			setResult(RESULT_CANCELED);
    		InvokeOverviewOrFinish();
		}
		
	}

	public static void verifyStoragePermissions( Activity activity ) {

		// Only write access is checked; the request asks for both read and write.
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if (permission != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);

		}
	}
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private void rotateImage(final int degrees){
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// Creates a new bitmap; a 90 or 270 degree turn swaps the sides, so 2000x1500 becomes
		// 1500x2000.
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
	}

	private class ConfirmDialog extends TMSConfirmationDialog{

		public ConfirmDialog(Context context, final int actionID) {
			super(context, actionID, R.layout.confirmation_dialog,  TerminalViewPhoto.this);	                	
		}		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState); //Sets up the buttons
			switch(action){
			case PICK_FROM_CAMERA:
				// A delete confirmation with no server photo means discarding a picture that was
				// never shown, hence the other message.
				if (photoStore.getPhoto() != null){
					message.setText(R.string.terminal_photo_delete_message);
				} else { //You are aborting a failed upload, set the proper text
					message.setText(R.string.terminal_photo_delete_message_notshown);
				}
					okButton.setText(R.string.terminal_photo_delete_ok);
					cancelButton.setText(R.string.terminal_photo_delete_cancel);
				break;
			default:
				message.setText(R.string.terminal_photo_add_message);
				okButton.setText(R.string.terminal_photo_add_ok);
				cancelButton.setText(R.string.terminal_photo_add_cancel);
				break;
			}
		}
	} 
	
	//Shows the confirmation dialog for the given action
	private void ShowConfirmationDialog(final int actionID){

		confirmationDialog = new ConfirmDialog(this, actionID);	                	

		// Remembered so the OK and Cancel handlers in onClick know which action the dialog was
		// for.
		confirmationAction = actionID;
		//show dialog screen
		confirmationDialog.show();
	}

	//Start Loading the picture from TMS Database:
	private void loadPhoto(){
		String userID = Integer.toString(global.getUserID()); //get the userID from the TMS client object=>store it for convenience
		//List of parameters for stored procedure
		HashMap<String, Object> parameters = new HashMap<String, Object>();
	    parameters.put("terminalID", terminalID);
	    parameters.put("photoCategoryID", photoStore.category);
		// false asks for the full image rather than a thumbnail.
		parameters.put("getThumbnail", false);
	    parameters.put("userID", userID);
	    
	    mPhotoTask = new TerminalPhotosTask(); 
	    mPhotoTask.execute(parameters);
	}

	private void uploadPhoto(){
		String userID = Integer.toString(global.getUserID()); //get the userID from the TMS client object=>store it for convenience
		//List of parameters for stored procedure
		HashMap<String, Object> parameters = new HashMap<String, Object>();
	    parameters.put("terminalID", terminalID);
	    parameters.put("photoCategoryID", photoStore.category);
	    parameters.put("userID", userID);
	    parameters.put("description", "Added via Android");
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		try{
			// JPEG at quality 70, then Base64 for the request. If bm is null the exception lands
			// in the generic catch below and nothing is sent.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 70 , bao)) {
				byte[] ba = bao.toByteArray();
				String baseimage = Base64.encode(ba);
				try{
					bao.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}

				parameters.put("base64ImageString", baseimage);

				// The timestamp variant is used only for camera shots with a recorded date;
				// gallery images use the plain method.
				if (takingPicture && !TextUtils.isEmpty(exifDate)) {
					parameters.put("timestampDate", exifDate);
					mPhotoUploadTask = new TerminalPhotosUploadTask("SaveTerminalPhotoWithTimestamp");
					mPhotoUploadTask.execute(parameters);
				}
				else {
					mPhotoUploadTask = new TerminalPhotosUploadTask();
					mPhotoUploadTask.execute(parameters);
				}

			}else{

				Toast.makeText(this, "Image could not be converted for uploading to TMS." , Toast.LENGTH_LONG).show();

			}
		}catch (OutOfMemoryError oom){
			oom.printStackTrace();
			Toast.makeText(this, "Not enough memory to process the request. Upload not completed." , Toast.LENGTH_LONG).show();
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, "Unexpected error while preparing the image for upload. Upload not completed." , Toast.LENGTH_LONG).show();

		}finally{
			try{
				bao.close();
			}catch (IOException ioe){} //ignore exception
		}
	}

	private void deletePhoto(){
		String userID = Integer.toString(global.getUserID()); //get the userID from the TMS client object=>store it for convenience
		//List of parameters for stored procedure
		HashMap<String, Object> parameters = new HashMap<String, Object>();
	    parameters.put("terminalID", terminalID);
	    parameters.put("photoCategoryID", photoStore.category);
	    parameters.put("userID", userID);
	    
	    mPhotoDeleteTask = new TerminalPhotosDeleteTask();
	    mPhotoDeleteTask.execute(parameters);
	}

	private void showTerminalPhoto(final DataSet dsPhoto){
		if (dsPhoto != null){ 	//if a photo was already retrieved... show the image. if not then display the option applet
			// Stored only when non-null, so a failed download keeps any previous photo in the
			// store.
			photoStore.setPhoto(dsPhoto); //set it here if null it is false
			final ImageView imageView = (ImageView) findViewById(R.id.terminal_photo);
			//Use the photo DataSet to update the image
			try{
				// Expects the Base64 image in the "photo" column of the first row. A decode
				// failure is only logged and leaves the view unchanged.
				String baseChar = dsPhoto.getTable(0).getRow(0).getValue("photo"); //retrieve byteArray as a BaseChar String
				final byte[] imageBytes = Base64.decode(baseChar); // this encoding works for the webservice. There is another encoding
				if (bm != null) bm.recycle();
				bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

				imageView.setImageBitmap(bm);
			}catch (Exception e){
				e.printStackTrace();
			}
			// capture long click events
			imageView.setOnLongClickListener(this);
		}else{//Starts up with a pop up menu listing different alternatives

			// Reached when the download returned nothing; the options let the user retry or add a
			// photo.
			Toast.makeText(this, "No Image downloaded from server. Try again or add a new one." , Toast.LENGTH_SHORT ).show();
			showDialog(OPTIONS_MENU);
		}
	}		

}
