/*
 * Shows the photos listed in a string array resource as a grid of thumbnails loaded from bundled
 * assets, and lets the user open one, set it as wallpaper or share it. PhotoAdapter maps each
 * position to an asset path. Its view holders report taps to openPhotoDetail and build a
 * long-press menu, and onContextItemSelected dispatches on that menu's group ids. The wallpaper
 * action first checks storage permission, keeping the position in selectedItemId across the
 * request. setAsWallpaper then either streams the asset to WallpaperManager or copies it to the
 * public Pictures folder and offers a chooser. The wallpaperPending flag, shared with
 * WallpaperReceiver, turns the next wallpaper-change broadcast into a success toast.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery165077 extends AndromoActivity implements
    OnPhotoClickListener {
  /**
   * Both flags are static because the static nested PhotoViewHolder reads them as well as the
   * activity. They decide which context menu items exist and whether a long press opens a menu at
   * all.
   */
  private static boolean shareEnabled = true;
  private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, since
   * unregistering a receiver that was never registered throws.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  protected RecyclerView.LayoutManager layoutManager;
  PhotoAdapter adapter;
  /**
   * -1 means no style has been resolved yet, and onCreate fills it in once.
   */
  int styleId = -1;
  /**
   * Set to 2 before the wallpaper permission request. The rationale dialog passes this field, so
   * its value must match the case handled in onRequestPermissionsResult.
   */
  int requestCode;
  /**
   * 1 selects a grid with spacing between items; 0 or any other value selects a vertical list.
   */
  private int layoutType = 1;
  private int columnWidth = 0;
  private int columnCount = 0;
  /**
   * Adapter position chosen for the wallpaper action, kept in a field so it is still known when
   * the asynchronous permission result arrives.
   */
  private int selectedItemId;
  private int pendingIndex = -1;
  /**
   * Set just before a direct WallpaperManager call and cleared by WallpaperReceiver or on failure.
   * The chooser path leaves it untouched, so only direct sets raise the success toast.
   */
  private boolean wallpaperPending = false;
  protected RecyclerView recyclerView;

  private Uri copyPhotoToPictures(int index, boolean saveForWallpaper) {
    Uri uri = null;
    String photoPath = getPhotoPath(index);
    if (photoPath != "") {
      File destinationFile = null;
      uri = Uri.parse(photoPath);
      if (uri != null) {
        String fileName = uri.getLastPathSegment();
        String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        if (saveForWallpaper) {
          if (fileName == null || "".equals(fileName)) {
            fileExtension = ".jpg";
          } else {
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
          }
          fileName = "wallpaper";
        } else if (fileName == null || "".equals(fileName)) {
          fileName = "image";
          fileExtension = ".jpg";
        }
        File destinationFolder;

        // From API 8 the platform supplies the public Pictures directory; on older versions the
        // path is built by hand from the storage root.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          destinationFolder = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES),
              File.separator + "Free Ringtone Mission Impossib");
        } else {
          destinationFolder = new File(
              Environment.getExternalStorageDirectory() + File.separator +
                  "Pictures" + File.separator + "Free Ringtone Mission Impossib");
        }

        // Creates any missing parent folders as well. If creation fails, the copy below throws an
        // IOException and is handled there.
        if (!destinationFolder.exists()) {
          destinationFolder.mkdirs();
        }

        String destinationFilePath = destinationFolder.getAbsolutePath();
        if (destinationFilePath != null) {
          destinationFilePath = buildUniqueFilePath(destinationFilePath, fileName, fileExtension);
        }
        if (destinationFilePath != null) {
          uri = Uri.parse(destinationFilePath);
          if (uri != null) {
            destinationFile = new File(uri.getPath());
          }
        } else {
          uri = null;
        }
        if (destinationFile != null) {
          try {
            // An IOException here is logged and the partial copy removed, so the returned uri names
            // no file and the caller reports the failure.
            AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoPath);
            copyAssetToFile(assetFd, destinationFile);
            // Asks the media scanner to index the new file so it can appear in MediaStore, where
            // setAsWallpaper looks it up.
            Intent scanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(scanIntent);
          } catch (IOException ex) {
            ex.printStackTrace();
            destinationFile.delete();
          }
        }
      }
    }
    return uri;
  }

  // Appends a growing number to the file name until no file with that name exists.
  private static String buildUniqueFilePath(String folderPath, String fileName, String extension) {
    File destinationFile;
    int fileNameSuffix = 0;
    String fullFileName = fileName + extension;
    destinationFile = new File(folderPath, fullFileName);
    while (destinationFile.exists()) {
      fileNameSuffix++;
      fullFileName = fileName + fileNameSuffix + extension;
      destinationFile = new File(folderPath, fullFileName);
    }
    return "file://" + folderPath + File.separator + fullFileName;
  }

  /**
   * Streams the asset into the file through an 8192-byte buffer until read returns -1. An
   * IOException from reading, writing or closing is logged and rethrown to the caller. The finally
   * block closes both streams whether the copy succeeds or not.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      in = new BufferedInputStream(assetFd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(
          destinationFile));
      int length;
      while ((length = in.read(buffer)) != -1) {
        out.write(buffer, 0, length);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
  }

  /**
   * Maps an index into Gallery165077_photo_files to an asset path by prefixing the gallery's asset
   * folder, so entry a.jpg becomes Gallery165077/gallery_841288_731979_165077/a.jpg. An index
   * outside the array throws ArrayIndexOutOfBoundsException.
   */
  private String getPhotoPath(int index) {
    Resources resources = getResources();
    String[] photoFiles =
        resources
            .getStringArray(com.calrovio.freeringtonemissionimpossible.R.array.
                Gallery165077_photo_files);
    String photoPath = "";
    if (photoFiles[index] != photoPath) {
      photoPath =
          "Gallery165077/gallery_841288_731979_165077/" + photoFiles[index];
    }
    return photoPath;
  }

  /**
   * Below API 9, unless WallpaperHelper forces the chooser, the asset is streamed straight to
   * WallpaperManager. Otherwise the photo is copied out, given a MediaStore content Uri and handed
   * to a set-as chooser through ACTION_ATTACH_DATA.
   */
  private void setAsWallpaper(int index) {
    if (wallpaperEnabled) {
      if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.isChooserForced()) {
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
          try {
            // Set before setStream so that the wallpaper-change broadcast produced by the call is
            // reported as a success by WallpaperReceiver.
            wallpaperPending = true;
            InputStream inputStream =
                getResources().getAssets().open(photoPath);
            WallpaperManager.getInstance(this).setStream(inputStream);
            inputStream.close();
            getActivityTitleForAnalytics();
            return;
          } catch (IOException e) {
            // Cleared so that a later, unrelated wallpaper change does not raise a success toast.
            wallpaperPending = false;
            Toast.makeText(this,
                com.calrovio.freeringtonemissionimpossible.R.string.failed_to_set_wallpaper,
                Toast.LENGTH_LONG).show();
            return;
          }
        }
      } else {
        if (wallpaperEnabled) {
          String photoPath = this.getPhotoPath(index);
          if (photoPath != "") {
            // copyPhotoToPictures still returns a Uri when the copy failed, so the existence check
            // below decides whether a row can be inserted.
            Uri savePhotoUri = copyPhotoToPictures(index, wallpaperEnabled);
            Uri mediaUri = null;
            File savedPhotoFile = new File(savePhotoUri.getPath());
            String savedFilePath = savedPhotoFile.getAbsolutePath();

            // Looks for an existing MediaStore row whose DATA column equals the copy's absolute
            // path and builds a content Uri from that row's id. If there is no row but the file
            // exists, a new row is inserted instead. No row and no file leave mediaUri null, which
            // ends in the failure toast.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.
                    EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{savedFilePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
              int id = cursor.getInt(cursor
                  .getColumnIndex(MediaStore.MediaColumns._ID));
              Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              mediaUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            } else if (savedPhotoFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, savedFilePath);
              mediaUri = getContentResolver().insert(MediaStore.Images.Media
                  .EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
              cursor.close();
            }
            if (mediaUri != null) {
              Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              attachIntent.setDataAndType(mediaUri, "image/*");
              attachIntent.putExtra("mimeType", "image/*");
              // So the chosen app may open the content Uri.
              attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent chooserIntent = Intent.createChooser(attachIntent, getString(com.calrovio.freeringtonemissionimpossible.
                  R.string.set_as_chooser_title));
              chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try {
                startActivity(chooserIntent);
              } catch (ActivityNotFoundException e) {
                // When no app takes the chooser, WallpaperHelper's fallback runs if it offers one.
                if (WallpaperHelper.hasFallback())
                  WallpaperHelper.showFallback(this);
                else {
                  // No app can handle the chooser, so set the wallpaper directly.
                  try {
                    if (photoPath != "") {
                      try {
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().
                            open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        inputStream.close();
                        getActivityTitleForAnalytics();
                      } catch (IOException ex) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                            com.calrovio.freeringtonemissionimpossible.R.string.
                                failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                      }
                    }
                  } catch (NullPointerException npe) {
                    return;
                  }
                }
              }
            } else {
              Toast.makeText(this,
                  com.calrovio.freeringtonemissionimpossible.R.string.failed_to_set_wallpaper,
                  Toast.LENGTH_LONG).show();
            }
          }
        }

      }
    }
  }

  /**
   * Opens the detail screen for photoIndex. The screen's class is looked up by name and receives
   * the index as the index_position extra.
   */
  @Override
  public final void openPhotoDetail(int photoIndex) {
    try {
      Class<?> detailActivityClass =
          Class.forName("com.calrovio.freeringtonemissionimpossible.Gallery165077_Content");
      Intent intent =
          new Intent(this, detailActivityClass);
      // An existing detail screen in the stack is reused instead of stacking another.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", photoIndex);
      Navigator.startActivity(this, intent);
    } catch (ClassNotFoundException e) {
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.calrovio.freeringtonemissionimpossible.R.string.
        Gallery165077_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Supplied from the activity_000_classes array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
            .getStringArray(com.calrovio.freeringtonemissionimpossible.R.array.
                activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the long-press menu built by PhotoViewHolder, where the item id is the adapter
   * position and the group id is the action. Group 1 sets the wallpaper after any needed storage
   * permission, group 2 is consumed without action, and group 3 leaves the switch and reaches the
   * share code below. Other groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent shareIntent;
    int i = item.getItemId();
    // Item ids are adapter positions. RecyclerView.NO_POSITION goes to the default handling.
    if (i != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
        default:
          return super.onContextItemSelected(item);
        case 1:
          if (!wallpaperEnabled)
            return true;
          requestCode = 2;
          selectedItemId = i;
          // The wallpaper path writes to Pictures, so without WRITE_EXTERNAL_STORAGE permission is
          // requested first and onRequestPermissionsResult resumes with selectedItemId. When
          // permission is already held, the wallpaper is set at once.
          if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it, and only its OK button sends the
            // request. Cancel drops the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Gallery165077.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          requestCode);
                      break;
                  }
                }
              };
              String prompt = getString(com.calrovio.freeringtonemissionimpossible.
                  R.string.file_save_permission_request);
              new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
              ActivityCompat.requestPermissions(
                  this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  2);
            }
          } else {
            setAsWallpaper(selectedItemId);
          }
          return true;
        case 2:
          return true;
        case 3:
      }
    } else {
      return super.onContextItemSelected(item);
    }
    shareIntent = null;
    // Shares the full-size photo as a content Uri of the app's FileAssetProvider with the asset
    // path appended, wrapped in a chooser. An empty path sends nothing.
    if (shareEnabled) {
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");
      String photoPath = getPhotoPath(i);
      if (photoPath != "") {
        shareIntent.putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://com.calrovio.freeringtonemissionimpossible.provider.FileAssetProvider/" + photoPath));
        shareIntent = Intent.createChooser(shareIntent,
            getString(com.calrovio.freeringtonemissionimpossible.
                R.string.share_using));
      } else shareIntent = null;
    }
    if (shareIntent != null) {
      startActivity(shareIntent);
    }
    return true;
  }

  /**
   * Registers the wallpaper receiver, resolves the theme style once, sets the toolbar title and
   * builds the photo list before loading the content ad.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IntentFilter filter =
        new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);
    if (styleId == -1) {
      styleId = ThemeResolver.resolveStyleId(this);
    }
    setToolbarTitle(com.calrovio.freeringtonemissionimpossible.R.string.
        Gallery165077_activity_title);
    recyclerView =
        findViewById(com.calrovio.freeringtonemissionimpossible.R.id.recycler);
    if (recyclerView != null) {
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // Columns start at a third of the shorter screen side. On 1920x1080: min(640, 360) = 360,
      // then 1920 / 360 = 5 is raised to 6 because 5.33 is larger, and the width becomes 1920 / 6
      // = 320. On 1080x1920, 360 fits exactly 3 times and stays 360.
      columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);

      // Round the column count up so the thumbnails fill the whole width.
      columnCount = (display.getWidth() / columnWidth);
      if (columnCount < (double) display.getWidth() / columnWidth) {
        columnCount++;
      }
      columnWidth = display.getWidth() / columnCount;

      // Tells RecyclerView that its own size does not change with its contents, so item changes
      // need no full relayout.
      recyclerView.setHasFixedSize(true);

      switch (this.layoutType) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, columnCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
      }

      this.recyclerView.setLayoutManager(this.layoutManager);
      adapter =
          new PhotoAdapter(this, columnWidth, this);

      if (layoutType == 1) {
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
      }

      recyclerView.setAdapter(adapter);
    }
    LinearLayout adLayout = findViewById(com.calrovio.freeringtonemissionimpossible.R.id.
        contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Loads the content ad again into the same layout used in onCreate when the base class signals a
   * delayed load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout =
        findViewById(com.calrovio.freeringtonemissionimpossible.R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Removes the receiver registered in onCreate. It must run exactly once for that registration.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Resumes the wallpaper action for request code 2 using the position saved in selectedItemId. A
   * denial, or an empty result such as from a cancelled request, does nothing. Other codes go to
   * the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(selectedItemId);
        }
        return;
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(com.calrovio.freeringtonemissionimpossible.R.layout.photo_index_main);
  }

  /**
   * Shows a success toast for a wallpaper-change broadcast only while a direct set is pending,
   * then clears the flag so later changes stay silent.
   */
  private final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context,
            com.calrovio.freeringtonemissionimpossible.R.string.
                wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * Supplies one square thumbnail per entry of Gallery165077_photo_index_files. The activity uses
   * the same positions as indexes into Gallery165077_photo_files, so both arrays are read by
   * position.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {
    String[] photoFiles;
    Resources resources;
    int photoFilesResId = com.calrovio.freeringtonemissionimpossible.R.array.
        Gallery165077_photo_index_files;
    private ImageLoader imageLoader = null;
    private final LayoutInflater inflater;
    private int thumbSize;
    private OnPhotoClickListener listener;

    /**
     * thumbSize is the column width computed in onCreate and becomes each thumbnail's width and
     * height.
     */
    public PhotoAdapter(Context context, int thumbSize, OnPhotoClickListener listener) {
      this.inflater = LayoutInflater.from(context);
      this.imageLoader = ImageLoader.getInstance(context);
      this.resources = context.getResources();
      this.photoFiles = resources.getStringArray(this.photoFilesResId);
      this.thumbSize = thumbSize;
      this.listener = listener;
    }

    @Override
    public final int getItemCount() {
      return this.photoFiles.length;
    }

    /**
     * The path is stored as the view's tag before loading. When ImageLoader returns a drawable at
     * once, it is shown and the tag cleared; otherwise ThumbnailLoadCallback receives the view and
     * path for the later result.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      PhotoAdapter.PhotoViewHolder viewHolder = (PhotoAdapter.PhotoViewHolder) holder;
      if (viewHolder != null && viewHolder.thumbnail != null) {
        String fileName = "Gallery165077/gallery_841288_731979_165077/" + photoFiles[position];
        ThumbnailLoadCallback callback = new ThumbnailLoadCallback(viewHolder.thumbnail,
            fileName);
        viewHolder.thumbnail.setTag(fileName);
        BitmapDrawable loadedThumbnail = imageLoader.loadThumbnail(fileName, callback);
        if (loadedThumbnail != null) {
          viewHolder.thumbnail.setImageDrawable(loadedThumbnail);
          viewHolder.thumbnail.setTag(null);
        }
      }
    }

    /**
     * Inflates index_grid_entry without attaching it, since RecyclerView adds the view itself.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(
          com.calrovio.freeringtonemissionimpossible.R.layout.index_grid_entry, parent, false);
      return new PhotoAdapter.PhotoViewHolder(
          view, thumbSize, listener);
    }

    /**
     * Reports a tap to openPhotoDetail with its adapter position and builds the long-press menu
     * for its row.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener,
        View.OnCreateContextMenuListener {
      ImageView thumbnail = null;
      private OnPhotoClickListener listener;

      public PhotoViewHolder(View view, int thumbSize, OnPhotoClickListener listener) {
        super(view);
        this.listener = listener;
        view.setOnClickListener(this);
        // With both actions disabled, no context menu listener is set, so a long press shows
        // nothing.
        if (wallpaperEnabled || shareEnabled) {
          view.setOnCreateContextMenuListener(this);
        }
        this.thumbnail = view
            .findViewById(com.calrovio.freeringtonemissionimpossible.R.id.thumbnail);
        if (this.thumbnail != null) {
          // Forces a square of thumbSize by thumbSize, whatever size the layout declares.
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              thumbSize, thumbSize);
          this.thumbnail.setLayoutParams(layoutParams);
        }
      }

      @Override
      public final void onClick(View view) {
        if (this.listener != null) {
          int itemId = this.getAdapterPosition();
          this.listener.openPhotoDetail(itemId);
        }
      }

      /**
       * Group ids 1 and 3 are the action codes that onContextItemSelected switches on, and the
       * item id carries the adapter position.
       */
      @Override
      public final void onCreateContextMenu(ContextMenu contextMenu, View eventSource, ContextMenu.ContextMenuInfo contextMenuInfo) {
        int itemId = this.getAdapterPosition();
        contextMenu.setHeaderTitle(com.calrovio.freeringtonemissionimpossible.
            R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
          contextMenu.add(1, itemId, 0,
              com.calrovio.freeringtonemissionimpossible.R.string.
                  photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
          contextMenu.add(3, itemId, 0,
              com.calrovio.freeringtonemissionimpossible.R.string.photo_context_menu_share);
        }

      }
    }
  }
}
