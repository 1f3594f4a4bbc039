package eu.symevia.sds.client.activity.directory;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.SdsConstants.FileFilter;
import eu.symevia.sds.client.SdsConstants.LayoutType;
import eu.symevia.sds.client.SdsConstants.SortMethod;
import eu.symevia.sds.client.SdsGlobals;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.activity.crypto.EncryptSetupActivity;
import eu.symevia.sds.client.activity.gallery.ImageViewerActivity;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.activity.search.SearchActivity;
import eu.symevia.sds.client.activity.setting.SettingsActivity;
import eu.symevia.sds.client.data.DbContract;
import eu.symevia.sds.client.data.FilesProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;
import eu.symevia.sds.client.media.AudioPlayerActivity;
import eu.symevia.sds.client.media.PlayerService;
import eu.symevia.sds.client.media.VideoPlayerActivity;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.download.DownloadService;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.client.service.upload.UploadService;
import eu.symevia.sds.client.task.LogoutTask;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.client.view.AppUpdateDialogFragment;
import eu.symevia.sds.client.view.CreateDialogFragment;
import eu.symevia.sds.client.view.CreateDownloadShareDialogFragment;
import eu.symevia.sds.client.view.CreateFolderDialogFragment;
import eu.symevia.sds.client.view.CreateRoomDialogFragment;
import eu.symevia.sds.client.view.DeleteDialogFragment;
import eu.symevia.sds.client.view.DownloadDialogFragment;
import eu.symevia.sds.client.view.EditFileDialogFragment;
import eu.symevia.sds.client.view.EditRoomDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.client.view.LogoutDialogFragment;
import eu.symevia.sds.client.view.NodeDetailsDialogFragment;
import eu.symevia.sds.client.view.RenameFolderDialogFragment;
import eu.symevia.sds.client.view.SwipeDismissTouchListener;
import eu.symevia.sds.client.view.UploadDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class DirectoryActivity extends AppLockSecuredActivity
        implements NavigationView.OnNavigationItemSelectedListener, CreateDialogFragment.CreateDialogListener,
        CreateRoomDialogFragment.CreateRoomDialogListener, CreateFolderDialogFragment.CreateFolderDialogListener,
        DownloadDialogFragment.DownloadDialogListener, UploadDialogFragment.UploadDialogListener,
        EditRoomDialogFragment.EditRoomDialogListener, RenameFolderDialogFragment.RenameFolderDialogListener,
        EditFileDialogFragment.EditFileDialogListener, DeleteDialogFragment.DeleteDialogListener,
        CreateDownloadShareDialogFragment.CreateDownloadShareDialogListener,
        AppUpdateDialogFragment.UpdateDialogListener, LogoutDialogFragment.LogoutDialogListener,
        ErrorDialogFragment.ErrorDialogListener {
    private static final String LOG_TAG = DirectoryActivity.class.getSimpleName();
    // request codes used for intents
    private static final int REQUEST_CODE_PICK_FILE = 0;
    private static final int REQUEST_CODE_PICK_IMAGE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_PICK_COPY_TARGET = 3;
    private static final int REQUEST_CODE_PICK_MOVE_TARGET = 4;
    // permissions
    private static final int REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS = 5;
    // tags used for fragments
    private static final String FRAGMENT_TAG_CREATE = "create_fragment";
    private static final String FRAGMENT_TAG_CREATE_ROOM = "create_room_fragment";
    private static final String FRAGMENT_TAG_CREATE_FOLDER = "create_folder_fragment";
    private static final String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";
    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_EDIT = "edit_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private static final String FRAGMENT_TAG_UPDATE = "update_fragment";
    private static final String FRAGMENT_TAG_LOGOUT = "logout_fragment";
    private static final String FRAGMENT_TAG_DELETE = "delete_fragment";
    private static final String FRAGMENT_TAG_UPLOAD = "upload_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    // tags used for saving and retrieving data from saved instance state
    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    private static final String STATE_DOWNLOAD_NODE_ID = "download_node_id";
    private static final String STATE_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String STATE_SELECTED_NODE_ID = "selected_node_id";
    private static final String STATE_SELECTED_NODE_IDS = "selected_node_ids";
    private static final String STATE_TAKE_PHOTO_NAME = "take_photo_name";
    // the global application
    private SdsApplication mApplication;
    // the main coordinator layout
    private CoordinatorLayout mCoordinatorLayout;
    // the navigation drawer layout
    private DrawerLayout mDrawer;
    // the toolbar
    private Toolbar mToolbar;
    // views showing information about the currently active filter
    private View mFilterContainer;
    private TextView mFilterTextView;
    // the info bar showing encryption passphrase setup
    private View mEncryptionInfoContainer;
    // the audio player overlay and its views
    private View mAudioPlayerOverlay;
    private ImageView mPlayButton;
    private TextView mAudioText;
    private ProgressBar mAudioProgress;

    // the global layout and sort setting as well as the fileFilter setting
    private LayoutType mLayoutType;
    private SortMethod mSortMethod;
    private FileFilter mFileFilter;
    // the swipe to refresh layout
    private SwipeRefreshLayout mRefreshContainer;
    // the fragments using the above settings
    private List<DirectoryFragment> mDirectoryFragments = new ArrayList<>();
    // broadcast receiver for events published on internal event bus
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            case "de.fiducia.agree21doksharing.event.AUTH_FAILED":
                handleAuthEvents(intent);
                break;
                case "de.fiducia.agree21doksharing.event.NODE_FETCH_FAILED":
                    handleNodeSyncEvents(intent);
                    break;
            case "de.fiducia.agree21doksharing.event.NODES_COPIED":
            case "de.fiducia.agree21doksharing.event.NODES_MOVED":
            case "de.fiducia.agree21doksharing.event.SHARE_CREATED":
            case "de.fiducia.agree21doksharing.event.UPDATE_FAILED":
                handleNodeEvents(intent);
                break;
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_STARTED":
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_PROGRESS":
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_FINISHED":
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_CANCELED":
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_FAILED":
                handleDownloadEvents(intent);
                break;
            case "de.fiducia.agree21doksharing.event.UPLOAD_STARTED":
            case "de.fiducia.agree21doksharing.event.UPLOAD_PROGRESS":
            case "de.fiducia.agree21doksharing.event.UPLOAD_FINISHED":
            case "de.fiducia.agree21doksharing.event.UPLOAD_CANCELED":
            case "de.fiducia.agree21doksharing.event.UPLOAD_FAILED":
                handleUploadEvents(intent);
                break;
                case "de.fiducia.agree21doksharing.event.START":
                case "de.fiducia.agree21doksharing.event.PAUSE":
                case "de.fiducia.agree21doksharing.event.STOP":
                case "de.fiducia.agree21doksharing.event.DOWNLOAD":
                case "de.fiducia.agree21doksharing.event.META_DATA":
                case "de.fiducia.agree21doksharing.event.FAILED":
                    handlePlayerEvents(intent);
                    break;
            }
        }

        private void handleAuthEvents(Intent intent) {
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (errorCode) {
            case NETWORK_COMMUNICATION_ERROR:
                showError(getString(errorCode.getTextResId()));
                break;
            case SERVER_UPDATED:
                AppUpdateDialogFragment.newInstance(R.string.title_update, errorCode.getTextResId(), false)
                        .show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);
                break;
            default:
                LogoutDialogFragment.newInstance(R.string.title_error, errorCode.getTextResId(), false)
                        .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                break;
            }
        }
        private void handleNodeSyncEvents(Intent intent) {
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            long nodeId = intent.getLongExtra("NODE_ID", 0);
            if (errorCode.isNetworkError()) {
                showNodeSyncError(nodeId);
            } else if (errorCode.isError()) {
                showErrorDialog(getString(R.string.title_error), getString(errorCode.getTextResId()));
            }
        }
        private void handleNodeEvents(Intent intent) {
            switch (intent.getAction()) {
            case "de.fiducia.agree21doksharing.event.NODES_COPIED":
                showInfo(getString(R.string.message_i_copied));
                break;
            case "de.fiducia.agree21doksharing.event.NODES_MOVED":
                showInfo(getString(R.string.message_i_moved));
                break;
            case "de.fiducia.agree21doksharing.event.SHARE_CREATED":
                String accessKey = intent.getStringExtra("ACCESS_KEY");
                shareLink(accessKey);
                break;
            case "de.fiducia.agree21doksharing.event.UPDATE_FAILED":
                SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
                if (errorCode.isNetworkError()) {
                    showError(getString(errorCode.getTextResId()));
                } else if (errorCode.isError()) {
                    showErrorDialog(getString(R.string.title_error), getString(errorCode.getTextResId()));
                }
                break;
            }
        }
        private void handleDownloadEvents(Intent intent) {
            long bytesRead = intent.getLongExtra("BYTES_READ", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (intent.getAction()) {

            case "de.fiducia.agree21doksharing.event.DOWNLOAD_STARTED": {
                if (mDownloadDialogFragment != null) {
                    mDownloadDialogFragment.updateStart(bytesTotal);
                }
                break;
            }
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_PROGRESS": {
                if (mDownloadDialogFragment != null) {
                    mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                }
                break;
            }
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_FINISHED": {
                if (mDownloadDialogFragment != null) {
                    mDownloadDialogFragment.dismiss();
                }
                // file download succeeded: open file using application for file type
                openFile(mDownloadNodeId);
                mDownloadNodeId = 0; // reset
                break;
            }
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_CANCELED": {
                if (mDownloadDialogFragment != null) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0; // reset
                break;
            }
            case "de.fiducia.agree21doksharing.event.DOWNLOAD_FAILED": {
                if (mDownloadDialogFragment != null) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0; // reset
                if (errorCode.isNetworkError()) {
                    showError(getString(R.string.message_e_download_failed) + " "
                            + getString(errorCode.getTextResId()));
                } else if (errorCode.isError()) {
                    showErrorDialog(getString(R.string.title_error_download), getString(errorCode.getTextResId()));
                }
                break;
            }
            }
        }

        private void handleUploadEvents(Intent intent) {
            int uploadPosition = intent.getIntExtra("UPLOAD_POS", 1);
            int uploadTotal = intent.getIntExtra("UPLOAD_TOTAL", 1);
            long bytesRead = intent.getLongExtra("BYTES_SEND", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            String fileName = intent.getStringExtra("FILE_NAME");
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (intent.getAction()) {
            case "de.fiducia.agree21doksharing.event.UPLOAD_STARTED":
                if (mUploadDialogFragment != null) {
                    if (uploadPosition == 1) {
                        mUploadDialogFragment.updateStart(uploadPosition, uploadTotal, bytesTotal);
                    }
                }
                break;
            case "de.fiducia.agree21doksharing.event.UPLOAD_PROGRESS":
            	//show the progress
                if (mUploadDialogFragment != null) {
                    mUploadDialogFragment.updateProgress(uploadPosition, uploadTotal, bytesRead, bytesTotal);
                }
                break;
            case "de.fiducia.agree21doksharing.event.UPLOAD_FINISHED":
                if (mUploadDialogFragment != null) {
                    if (uploadPosition < uploadTotal) {
                        mUploadDialogFragment.updateProgress(uploadPosition, uploadTotal, bytesTotal, bytesTotal);
                    } else {
                        mUploadDialogFragment.dismiss();
                    }
                }
                if (uploadPosition == uploadTotal) {
                    mUploadBatchId = 0; // reset
                }
                break;
            case "de.fiducia.agree21doksharing.event.UPLOAD_CANCELED":
                if (mUploadDialogFragment != null) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadBatchId = 0; // reset
                showInfo(getString(R.string.message_e_upload_canceled, fileName));
                break;
            case "de.fiducia.agree21doksharing.event.UPLOAD_FAILED":
                if (mUploadDialogFragment != null) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadBatchId = 0; // reset
                showErrorDialog(getString(R.string.title_error_upload),
                        getString(errorCode.getTextResId(), fileName));
                break;
            }
        }
    };

    // the upload dialog
    private UploadDialogFragment mUploadDialogFragment;
    // the download dialog
    private DownloadDialogFragment mDownloadDialogFragment;
    // the id of the currently selected node
    private long mSelectedNodeId;
    // the ids of the currently selected nodes
    private long[] mSelectedNodeIds;
    // the id of the node to download
    private long mDownloadNodeId;
    // the id of the upload batch
    private int mUploadBatchId;
    // the path to the node currently shown (represented by stack of node ids)
    private Stack<Long> mPathNodeIds;
    // flag to check if the receiver is registered
    private boolean mIsReceiverRegistered = false;
    // the name of the take photo image file
    private String mTakePhotoName;
    // the time when trying to leave the app
    private long mLeaveAppTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");
        // initialize the fields
        mPathNodeIds = new Stack<>();
        mDownloadNodeId = 0;
        mUploadBatchId = 0;
        mSelectedNodeId = 0;
        mSelectedNodeIds = new long[0];
        mTakePhotoName = null;
        mLeaveAppTime = 0;
        // get the global application
        mApplication = (SdsApplication) getApplication();
        // read the global layout and sort settings
        mLayoutType = mApplication.getSettings().getLayoutType();
        SdsGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        if (savedInstanceState == null) {
            // we were not recreated: set path to root as default
            mPathNodeIds.push(0L);
        }

        // inflate the view
        setContentView(R.layout.activity_directory);
        // get the container view to show snackbars on
        mCoordinatorLayout = findViewById(R.id.container_coordinator);
        // get the drawer view
        mDrawer = findViewById(R.id.container_drawer);
        // get the toolbar
        mToolbar = findViewById(R.id.toolbar);
        // set the toolbar
        setSupportActionBar(mToolbar);
        // create the action bar toggle
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.nav_open, R.string.nav_close);
        // set as drawer listener
        mDrawer.addDrawerListener(toggle);
        // sync the state
        toggle.syncState();
        // get the filter info container
        mFilterContainer = findViewById(R.id.container_filter_status);
        // get the filter image view
        ImageView filterImageView = findViewById(R.id.image_filter_status);
        // add listener
        if (filterImageView != null) {
            filterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // filter click: remove filter
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, SdsConstants.FileFilter.NONE);
                }
            });
        }
        // get the filter text view
        mFilterTextView = findViewById(R.id.view_filter_status);
        // get the navigation view
        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            // set this activity as the listener for selection
            navView.setNavigationItemSelectedListener(this);
            // get the header layout
            View navHeaderLayout = navView.getHeaderView(0);
            // get the name text view
            TextView userNameTextView = navHeaderLayout.findViewById(R.id.view_name);
            // get the email text view
            TextView userEMailTextView = navHeaderLayout.findViewById(R.id.view_email);
            // read the user data
            UserData userData = mApplication.getUserData();
            // set the text of the views
            userNameTextView.setText(String.format("%s %s", userData.getFirstName(), userData.getLastName()));
            userEMailTextView.setText(userData.getEMail());
            // read flag from resources to show help feedback link
            boolean showHelpFeedback = getResources().getBoolean(R.bool.nav_help_feedback_enabled);
            // get the help & feedback menu item
            MenuItem helpFeedbackItem = navView.getMenu().findItem(R.id.nav_help_feedback);
            // check if visible
            helpFeedbackItem.setVisible(showHelpFeedback);
        }
        // get the encryption info container
        mEncryptionInfoContainer = findViewById(R.id.container_info);
        if (mEncryptionInfoContainer != null) {
            // get the info text view in the encryption info container
            TextView textView = mEncryptionInfoContainer.findViewById(R.id.view_info_text);
            // set the text of the text view
            textView.setText(R.string.encrypt_info_text);
            // get the button in the encryption info container
            Button button = mEncryptionInfoContainer.findViewById(R.id.button_info_action);
            // set the action text of the button
            button.setText(R.string.encrypt_info_action);
            // set the listener which will start the encrypt setup activity
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DirectoryActivity.this, EncryptSetupActivity.class);
                    startActivity(intent);
                }
            });
        }
        // get the swipe to refresh container
        mRefreshContainer = findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            // set listener for refresh events
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // resync current node as refresh was requested
                    handleRefreshNode(mPathNodeIds.peek());
                }
            });
        }
        // get the floating action button
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            // set listener for click event
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check if we are not in the root node
                    if (mPathNodeIds.size() > 1) {
                        // save the info to display the correct item in the dialog
                        Bundle args = new Bundle();
                        // decide whether to show the create room item
                        args.putBoolean("show_create_room_view", isNodeARoom(mPathNodeIds.peek()));
                        // create the fragment
                        CreateDialogFragment fragment = new CreateDialogFragment();
                        // set the arguments
                        fragment.setArguments(args);
                        // show the fragment
                        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE);
                    } else {
                        // if we are in root: we can only create a room!
                        onCreateRoom();
                    }
                }
            });
        }
        // get the audio player overlay
        mAudioPlayerOverlay = findViewById(R.id.container_audio_overlay);
        // get the audio player controls container
        View audioControlsContainer = findViewById(R.id.container_audio_controls);
        if (audioControlsContainer != null) {
            // create the listener for swipe to dismiss stuff
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(audioControlsContainer,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public void onDismiss(View view) {
                            // audio player hidden
                            mAudioPlayerOverlay.setVisibility(View.GONE);
                            // create service intent
                            Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                            // set action
                            i.setAction("de.fiducia.agree21doksharing.action.STOP");
                            // start service with stop command
                            startService(i);
                        }

                        @Override
                        public void onTextClicked() {
                            startActivity(new Intent(DirectoryActivity.this, AudioPlayerActivity.class));
                        }

                        @Override
                        public void onPreviousClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.fiducia.agree21doksharing.action.PREVIOUS");
                            startService(intent);
                        }

                        @Override
                        public void onPauseClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.fiducia.agree21doksharing.action.PAUSE");
                            startService(intent);
                        }

                        @Override
                        public void onResumeClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.fiducia.agree21doksharing.action.RESUME");
                            startService(intent);
                        }

                        @Override
                        public void onNextClicked() {
                            Intent intent = new Intent(DirectoryActivity.this, PlayerService.class);
                            intent.setAction("de.fiducia.agree21doksharing.action.NEXT");
                            startService(intent);
                        }
                    });
            // get the audio text view
            mAudioText = audioControlsContainer.findViewById(R.id.view_player_text);
            // set swipe to dismiss stuff
            mAudioText.setOnTouchListener(touchListener);
            // get the audio play/pause button
            mPlayButton = audioControlsContainer.findViewById(R.id.image_player_play);
            // set tag
            mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
            // set swipe to dismiss stuff
            mPlayButton.setOnTouchListener(touchListener);
            // get the audio progress bar
            mAudioProgress = audioControlsContainer.findViewById(R.id.spinner_player);
            // get the previous button
            View previousButton = audioControlsContainer.findViewById(R.id.image_player_previous);
            // set swipe to dismiss stuff
            previousButton.setOnTouchListener(touchListener);
            // get the next button
            View nextButton = audioControlsContainer.findViewById(R.id.image_player_next);
            // set swipe to dismiss stuff
            nextButton.setOnTouchListener(touchListener);
            // set swipe to dismiss stuff for entire view
            audioControlsContainer.setOnTouchListener(touchListener);
        }
        if (savedInstanceState == null) {
            // we were not recreated: create initial directory fragment for root node
            Bundle args = new Bundle();
            args.putLong("node_id", 0);

            DirectoryFragment fragment = new DirectoryFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                    .commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        long[] nodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
        if (nodeIds != null) {
            for (long nodeId : nodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }
        mDownloadNodeId = savedInstanceState.getLong(STATE_DOWNLOAD_NODE_ID, 0);
        mUploadBatchId = savedInstanceState.getInt(STATE_UPLOAD_BATCH_ID, 0);
        mSelectedNodeId = savedInstanceState.getLong(STATE_SELECTED_NODE_ID, 0);
        mSelectedNodeIds = savedInstanceState.getLongArray(STATE_SELECTED_NODE_IDS);
        mTakePhotoName = savedInstanceState.getString(STATE_TAKE_PHOTO_NAME);
        // retrieve the download and upload dialog fragments
        mDownloadDialogFragment = (DownloadDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
        mUploadDialogFragment = (UploadDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_UPLOAD);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");
        // read layout and sort settings
        LayoutType layoutType = mApplication.getSettings().getLayoutType();
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            // we changed layouts: recreate menu
            invalidateOptionsMenu();
        }
        SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
        if (sortMethod != mSortMethod) {
            mSortMethod = sortMethod;
            // we changed sort method: recreate menu
            invalidateOptionsMenu();
        }
        FileFilter fileFilter = mApplication.getGlobals().getFileFilter();
        if (fileFilter != mFileFilter) {
            mFileFilter = fileFilter;
            // we changed file filter: recreate menu
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");
        updateTitle(mPathNodeIds.peek());
        updateFileFilterText(mFileFilter);
        updateEncryptionInfo(mPathNodeIds.peek());
        updateDownloadDialog();
        updateUploadDialog();
        updateAudioPlayerOverlay();
        executeNodeFetch(mPathNodeIds.peek());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        long[] nodeIds = new long[mPathNodeIds.size()];
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, nodeIds);
        outState.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);
        outState.putInt(STATE_UPLOAD_BATCH_ID, mUploadBatchId);
        outState.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);
        outState.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);
        outState.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop");
        unregisterReceiver();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            // close the drawer if open
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mPathNodeIds.size() == 1 && mLeaveAppTime + 10000 < System.currentTimeMillis()) {
            // inform about app leave
            Toast.makeText(this, R.string.message_i_leave_app, Toast.LENGTH_SHORT).show();
            mLeaveAppTime = System.currentTimeMillis();
        } else {
            // reset app leave time
            mLeaveAppTime = 0;
            // pop back stack
            super.onBackPressed();
            if (mPathNodeIds.size() > 1) {
                // not root node: release latest id and update fragment
                mPathNodeIds.pop();
                updateTitle(mPathNodeIds.peek());
                updateEncryptionInfo(mPathNodeIds.peek());
                executeNodeFetch(mPathNodeIds.peek());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted: start intent to choose upload file
                    onChooseUploadFile();
                } else {
                    // permission not granted: inform user
                    showError(getResources().getString(SdsResponseCode.PERMISSION_NO_READ_EXTERNAL.getTextResId()));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // delegate to superclass' implementation
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // check if everything fine
        if (resultCode == RESULT_OK) {
            // handle what we got back
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE:
                case REQUEST_CODE_PICK_IMAGE_VIDEO: {
                    // extract the uris to upload
                    ArrayList<Uri> uris = new ArrayList<>();
                    // check if we got multiple selected items
                    ClipData clipData;
                    if ((clipData = returnIntent.getClipData()) != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item clipDataItem = clipData.getItemAt(i);
                            uris.add(clipDataItem.getUri());
                        }
                    } else {
                        // priority is to return clip data but we still handle a single uri
                        //noinspection ConstantConditions
                        uris.add(returnIntent.getData());
                    }
                    // handle the uploads
                    handlePickFile(uris);
                    break;
                }
                case REQUEST_CODE_TAKE_PHOTO: {
                    // handle the upload
                    handleTakePhoto();
                    break;
                }
                case REQUEST_CODE_PICK_COPY_TARGET: {
                    // retrieve the parameter from the intent
                    long targetNodeId = returnIntent.getLongExtra("target_node_id", 0);
                    // handle copy target
                    handlePickCopyTarget(targetNodeId);
                    break;
                }
                case REQUEST_CODE_PICK_MOVE_TARGET: {
                    // retrieve the parameter from the intent
                    long targetNodeId = returnIntent.getLongExtra("target_node_id", 0);
                    // handle move target
                    handlePickMoveTarget(targetNodeId);
                    break;
                }
            }
        }
    }

    private void handlePickFile(ArrayList<Uri> uris) {
        // create upload dialog fragment
        mUploadDialogFragment = UploadDialogFragment.newInstance(uris.size() > 1);
        // show upload dialog fragment
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        // provide this batch of uploads with the next free batch id
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        // execute upload
        executeFileUpload(mUploadBatchId, mPathNodeIds.peek(), uris);
    }

    private void handleTakePhoto() {
        // create upload dialog fragment
        mUploadDialogFragment = UploadDialogFragment.newInstance(false);
        // show upload dialog fragment
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);
        // create uri to the uploads file directory
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        // provide this batch of uploads with the next free batch id
        mUploadBatchId = mApplication.getStates().getUploadBatchId();
        // execute upload
        executePhotoUpload(mUploadBatchId, mPathNodeIds.peek(), uri);
    }

    private void handlePickCopyTarget(long targetNodeId) {
        // check if encryption of source and target fit
        if (isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId)) {
            // copy nodes to target node
            executeNodeCopy(targetNodeId, mSelectedNodeIds);
            // uncheck items in directory fragment
            uncheckItems();
        } else {
            SdsResponseCode errorCode = SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(errorCode.getTextResId()));
        }
    }

    private void handlePickMoveTarget(long targetNodeId) {
        // check if encryption of source and target fit
        if (isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId)) {
            // move nodes to target node
            executeNodeMove(mPathNodeIds.peek(), targetNodeId, mSelectedNodeIds);
            // uncheck items in directory fragment
            uncheckItems();
        } else {
            SdsResponseCode errorCode = SdsResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED;
            showErrorDialog(getString(R.string.title_error), getString(errorCode.getTextResId()));
        }
    }

    // db helper method: check if a node is a room
    private boolean isNodeARoom(long nodeId) {
        // query the node detail table to get the node detail
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC,
                null,
                null,
                null);
        // default value if the node is not found
        boolean isRoom = false;
        if (cursor != null && cursor.moveToNext()) {
            // if we got a row: check type of the given node
            isRoom = cursor.getString(1).equals("room");
        }
        // close the cursor
        if (cursor != null) {
            cursor.close();
        }
        return isRoom;
    }

    // db helper method: check if given node is encrypted
    private boolean isNodeEncrypted(long nodeId) {
        // query the node's data
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC,
                null,
                null,
                null);
        // default value if the node is not found
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            // check if the node is encrypted
            isEncrypted = cursor.getInt(9) > 0;
        }
        // close the cursor
        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }

    // db helper method: update title in toolbar
    private void updateTitle(long nodeId) {
        if (nodeId == 0) {
            // root node: set to default root node title
            mToolbar.setTitle(R.string.activity_title_node_root);
        } else {
            // query the node's data
            Cursor cursor = getContentResolver().query(
                    Nodes.buildUri(nodeId),
                    Nodes.PROJECTION_BASIC,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToNext()) {
                // results returned: set title to node's name
                mToolbar.setTitle(cursor.getString(2));
                cursor.close();
            } else {
                // nothing returned: node does not exist anymore
                mToolbar.setTitle(R.string.activity_title_node_gone);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // helper method: updates currently active file filter text in sub title if required
    private void updateFileFilterText(FileFilter fileFilter) {
        String active = null;
        switch (fileFilter) {
            case DOCUMENT:
                active = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                active = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                active = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                active = getString(R.string.action_menu_filter_video);
                break;
        }
        if (active != null) {
            // set visible
            mFilterContainer.setVisibility(View.VISIBLE);
            // update text
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, active));
        } else {
            // hide
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    // helper method: updates encryption info bar if required
    private void updateEncryptionInfo(long nodeId) {
        // find out if folder is encrypted and inform user if not set up locally
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC,
                null,
                null,
                null);
        // default value if the node is not found
        boolean encrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            // check if the node is encrypted
            encrypted = cursor.getInt(9) > 0;
        }
        // close the cursor
        if (cursor != null) {
            cursor.close();
        }
        boolean show = encrypted && mApplication.getEncryptionPassword() == null;
        mEncryptionInfoContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateAudioPlayerOverlay() {
        // if there is a player event: handle it
        Intent intent = PlayerService.getLastEvent();
        handlePlayerEvents(intent);
    }

    // helper method: update the download dialog if required
    private void updateDownloadDialog() {
        // check if we have a file to download
        if (mDownloadNodeId != 0) {
            // query the downloads table to get the state of the download
            Cursor cursor = getContentResolver().query(
                    Downloads.buildUri(mDownloadNodeId),
                    Downloads.PROJECTION_ALL,
                    null,
                    null,
                    null);
            // get the state or set to default value
            int state = 0;
            if (cursor != null && cursor.moveToNext()) {
                state = cursor.getInt(2);
            }
            // close the cursor
            if (cursor != null) {
                cursor.close();
            }
            // download left its running states: the dialog is no longer needed
            if (state < DbContract.STATE_CREATED || state > DbContract.STATE_RUNNING) {
                // dismiss dialog fragment if required
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                // reset the download node id
                mDownloadNodeId = 0;
            }
        }
    }

    // helper method: update the upload dialog if required
    private void updateUploadDialog() {
        // check if we have files to upload
        if (mUploadBatchId != 0) {
            // query the uploads table to get the states of the upload batch
            Cursor cursor = getContentResolver().query(
                    Uploads.CONTENT_URI,
                    Uploads.PROJECTION_ALL,
                    "batch_id = ?",
                    new String[]{Integer.toString(mUploadBatchId)},
                    BaseColumns._ID + " ASC",
                    null);
            // track what happened
            String fileName = "";
            int uploadState = 0;
            SdsResponseCode errorCode = SdsResponseCode.UNKNOWN;
            while (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(4);
                uploadState = cursor.getInt(6);
                errorCode = SdsResponseCode.getErrorCode(cursor.getInt(9));
                if (uploadState == DbContract.STATE_CANCELED || uploadState == DbContract.STATE_FAILED) {
                    break;
                }
            }
            // close the cursor
            if (cursor != null) {
                cursor.close();
            }
            if (uploadState == DbContract.STATE_CANCELED
                    || uploadState == DbContract.STATE_FINISHED
                    || uploadState == DbContract.STATE_FAILED) {
                // dismiss dialog fragment if required
                if (mUploadDialogFragment != null && mUploadDialogFragment.isAdded()) {
                    mUploadDialogFragment.dismiss();
                }
                // reset the upload batch id
                mUploadBatchId = 0;
            }
            if (uploadState == DbContract.STATE_FAILED) {
                showErrorDialog(getString(R.string.title_error_upload), getString(errorCode.getTextResId(), fileName));
            }
        }
    }

    // getter for the global layout setting
    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    // getter for the global sort setting
    public SortMethod getSortMethod() {
        return mSortMethod;
    }

    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    // setter for refresh container enabled state
    public void setRefreshEnabled(boolean enable) {
        mRefreshContainer.setEnabled(enable);
    }

    // callback for directory fragments to register for events
    public void registerCallback(DirectoryFragment callback) {
        mDirectoryFragments.add(callback);
    }

    // callback for directory fragments to unregister from events
    public void unregisterCallback(DirectoryFragment callback) {
        mDirectoryFragments.remove(callback);
    }

    private void uncheckItems() {
        // remove all items, still checked in the directory fragment
        ListFragment fragment = (ListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIRECTORY);
        fragment.uncheckItems();
    }
    // method to register the receiver
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.fiducia.agree21doksharing.event.AUTH_FAILED");
        filter.addAction("de.fiducia.agree21doksharing.event.NODES_COPIED");
        filter.addAction("de.fiducia.agree21doksharing.event.NODES_MOVED");
        filter.addAction("de.fiducia.agree21doksharing.event.SHARE_CREATED");
        filter.addAction("de.fiducia.agree21doksharing.event.UPDATE_FAILED");
        filter.addAction("de.fiducia.agree21doksharing.event.NODE_FETCH_FAILED");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD_STARTED");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD_PROGRESS");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD_FINISHED");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD_CANCELED");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD_FAILED");
        filter.addAction("de.fiducia.agree21doksharing.event.UPLOAD_STARTED");
        filter.addAction("de.fiducia.agree21doksharing.event.UPLOAD_PROGRESS");
        filter.addAction("de.fiducia.agree21doksharing.event.UPLOAD_FINISHED");
        filter.addAction("de.fiducia.agree21doksharing.event.UPLOAD_CANCELED");
        filter.addAction("de.fiducia.agree21doksharing.event.UPLOAD_FAILED");
        filter.addAction("de.fiducia.agree21doksharing.event.START");
        filter.addAction("de.fiducia.agree21doksharing.event.PAUSE");
        filter.addAction("de.fiducia.agree21doksharing.event.DOWNLOAD");
        filter.addAction("de.fiducia.agree21doksharing.event.STOP");
        filter.addAction("de.fiducia.agree21doksharing.event.META_DATA");
        filter.addAction("de.fiducia.agree21doksharing.event.FAILED");
        registerReceiver(mReceiver, filter);
        mIsReceiverRegistered = true;
    }

    // method to unregister the receiver
    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.container_drawer);
        if (drawer == null) {
            return false;
        }

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id) {
        case R.id.nav_settings:
            drawer.closeDrawer(GravityCompat.START);
            Intent intent = new Intent(DirectoryActivity.this, SettingsActivity.class);
            startActivity(intent);
            return true;
        case R.id.nav_help_feedback:
            Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
            feedbackIntent.setData(Uri.parse(getString(R.string.nav_help_feedback_url)));
            startActivity(feedbackIntent);
            return true;

        case R.id.nav_logout:
            LogoutDialogFragment.newInstance(R.string.title_logout, R.string.message_q_logout, true)
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
            return true;

        default:
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get the menu inflater to inflate the menu
        MenuInflater menuInflater = getMenuInflater();
        // inflate the menu from xml file
        menuInflater.inflate(R.menu.activity_directory_action, menu);
        // select the correct layout icon
        MenuItem layoutItem = menu.findItem(R.id.action_change_layout);
        int drawableId = mLayoutType == LayoutType.LIST
                ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int textId = mLayoutType == LayoutType.LIST
                ? R.string.action_change_layout_grid : R.string.action_change_layout_list;
        layoutItem.setIcon(drawableId);
        layoutItem.setTitle(textId);
        // decide the correct item to check
        MenuItem sortItem;
        switch (mSortMethod) {
        case NAME:
            sortItem = menu.findItem(R.id.action_sort_name);
            break;
        case EXTENSION:
            sortItem = menu.findItem(R.id.action_sort_extension);
            break;
        case LAST_MODIFIED:
            sortItem = menu.findItem(R.id.action_sort_last_modified);
            break;
        case SIZE_USED:
            sortItem = menu.findItem(R.id.action_sort_size);
            break;
        default:
            sortItem = menu.findItem(R.id.action_sort_name);
        }
        // set the sort item as checked
        if (sortItem != null) {
            sortItem.setChecked(true);
        }
        // decide the correct item to check
        MenuItem filterItem;
        switch (mFileFilter) {
        case DOCUMENT:
            filterItem = menu.findItem(R.id.action_filter_text);
            break;
        case IMAGE:
            filterItem = menu.findItem(R.id.action_filter_image);
            break;
        case AUDIO:
            filterItem = menu.findItem(R.id.action_filter_audio);
            break;
        case VIDEO:
            filterItem = menu.findItem(R.id.action_filter_video);
            break;
        case NONE:
            filterItem = menu.findItem(R.id.action_filter_none);
            break;
        default:
            filterItem = menu.findItem(R.id.action_filter_none);
            break;
        }
        // set the fileFilter item as checked
        if (filterItem != null) {
            filterItem.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // user clicked menu item
        boolean handled;
        switch (item.getItemId()) {
        case R.id.action_search:
            startSearch(mPathNodeIds.peek());
            handled = true;
            break;
        case R.id.action_change_layout:
            handleLayoutItemSelected(item);
            handled = true;
            break;
        case R.id.action_sort_name:
            handleSortItemSelected(item, SortMethod.NAME);
            handled = true;
            break;
        case R.id.action_sort_extension:
            handleSortItemSelected(item, SortMethod.EXTENSION);
            handled = true;
            break;
        case R.id.action_sort_last_modified:
            handleSortItemSelected(item, SortMethod.LAST_MODIFIED);
            handled = true;
            break;
        case R.id.action_sort_size:
            handleSortItemSelected(item, SortMethod.SIZE_USED);
            handled = true;
            break;
        case R.id.action_filter_none:
            handleFilterItemSelected(item, FileFilter.NONE);
            handled = true;
            break;
        case R.id.action_filter_text:
            handleFilterItemSelected(item, FileFilter.DOCUMENT);
            handled = true;
            break;
        case R.id.action_filter_image:
            handleFilterItemSelected(item, FileFilter.IMAGE);
            handled = true;
            break;
        case R.id.action_filter_audio:
            handleFilterItemSelected(item, FileFilter.AUDIO);
            handled = true;
            break;
        case R.id.action_filter_video:
            handleFilterItemSelected(item, FileFilter.VIDEO);
            handled = true;
            break;
        default:
            // pass on to superclass (it might have registered items as well)
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void handleLayoutItemSelected(MenuItem item) {
        // update the layout type
        mLayoutType = mLayoutType == LayoutType.LIST ? LayoutType.GRID : LayoutType.LIST;
        // reset icon and title
        int drawableId = mLayoutType == LayoutType.LIST
                ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int textId = mLayoutType == LayoutType.LIST
                ? R.string.action_change_layout_grid : R.string.action_change_layout_list;
        item.setIcon(drawableId);
        item.setTitle(textId);
        // inform the fragments
        updateNodesLayout(mLayoutType);
        // store the setting
        mApplication.getSettings().setLayoutType(mLayoutType);
    }

    private void handleSortItemSelected(MenuItem item, SortMethod sortMethod) {
        // update the sort menu
        mSortMethod = sortMethod;
        // mark this item as checked
        item.setChecked(true);
        // inform the fragments
        updateSortMethod(mSortMethod);
        // store the setting
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    private void handleFilterItemSelected(MenuItem item, FileFilter fileFilter) {
        // update the fileFilter menu
        mFileFilter = fileFilter;
        // mark this item as checked
        item.setChecked(true);
        // update text
        updateFileFilterText(mFileFilter);
        // inform the fragments
        updateFileFilter(mFileFilter);
        // store the setting
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    public void handleRefreshNode(long nodeId) {
        executeNodeFetch(nodeId);
        // after one second: stop refreshing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshContainer.setRefreshing(false);
            }
        }, 1000);
    }

    private void handlePlayerEvents(Intent intent) {
        if (intent == null) {
            mAudioPlayerOverlay.setVisibility(View.GONE);
        } else {
            Log.d(LOG_TAG, "handle Player Event " + intent.getAction());
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            String title = intent.getStringExtra("TITLE");
            switch (intent.getAction()) {
                case "de.fiducia.agree21doksharing.event.START":
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_pause_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mAudioText.setText(title);
                    break;

                case "de.fiducia.agree21doksharing.event.PAUSE":
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    mAudioText.setText(title);
                    break;

                case "de.fiducia.agree21doksharing.event.STOP":
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    break;

                case "de.fiducia.agree21doksharing.event.DOWNLOAD":
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mAudioProgress.setIndeterminate(true);
                    mAudioProgress.setVisibility(View.VISIBLE);
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    mAudioText.setText("Loading File: " + title);
                    break;

                case "de.fiducia.agree21doksharing.event.META_DATA":
                    mAudioText.setText(title);
                    break;

                case "de.fiducia.agree21doksharing.event.FAILED":
                    mAudioProgress.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                    if (errorCode != null) {
                        showError(getString(errorCode.getTextResId()));
                    }
                    break;
            }
        }
    }

    // callback for directory fragment to notify we navigated to a different directory
    public void onDirectoryChanged(long nodeId) {
        // prepare path
        mPathNodeIds.push(nodeId);
        // prepare arguments
        Bundle args = new Bundle();
        args.putLong("node_id", nodeId);
        // prepare directory
        DirectoryFragment fragment = new DirectoryFragment();
        fragment.setArguments(args);
        // load directory
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();
        // update the title of this activity
        updateTitle(nodeId);
        // update encryption info bar if required
        updateEncryptionInfo(nodeId);
        // update the node
        executeNodeFetch(nodeId);
    }

    // callback for directory fragment to notify a file was clicked
    public void onFileClicked(long nodeId) {
        // check which dialog to show: download dialog or download progress dialog
        if (!checkIsDownloadCompleted(nodeId)) {
            // remember the currently downloading file
            mDownloadNodeId = nodeId;
            // create the download dialog fragment
            mDownloadDialogFragment = DownloadDialogFragment.newInstance();
            // show the download dialog fragment
            mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);
            // now kick off the file download
            executeFileDownload(nodeId);
        } else {
            // otherwise directly open the file
            openFile(nodeId);
        }
    }

    public void onImageClicked(long nodeId) {
        // open the image in the image view
        openImage(mPathNodeIds.peek(), nodeId);
    }

    public void onAudioClicked(long nodeId) {
        // play the audio in the audio player activity
        playAudio(mPathNodeIds.peek(), nodeId);
    }

    public void onVideoClicked(long nodeId) {
        // play the video in the video player activity
        playVideo(nodeId);
    }

    public void onNodeEdit(long nodeId) {
        Log.d(LOG_TAG, "onNodeEdit: " + nodeId);
        mSelectedNodeId = nodeId;
        // find out node type and name for the edit dialog
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC,
                null,
                null,
                null);
        if (cursor != null && cursor.moveToNext()) {
            // retrieve node data
            String type = cursor.getString(1);
            String name = cursor.getString(2);
            String extension = cursor.getString(3);
            cursor.close();
            // assemble new name from name and extension
            String nameAndExtension = name;
            if (extension != null) {
                nameAndExtension += "." + extension;
            }
            // prepare arguments
            Bundle args = new Bundle();
            // store the dialog fragment which will be displayed
            DialogFragment fragment;
            // switch on node type
            switch (type) {
            case "room":
                // store the name and go
                args.putString("name", nameAndExtension);
                fragment = new EditRoomDialogFragment();
                break;
            case "folder":
                // store the name and go
                args.putString("name", nameAndExtension);
                fragment = new RenameFolderDialogFragment();
                break;
            case "file":
                // store the name and go
                args.putString("name", nameAndExtension);
                fragment = new EditFileDialogFragment();
                break;
            default:
                throw new IllegalStateException("Invalid node type!");
            }
            // set arguments and show fragment
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EDIT);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public void onNodeCopy(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;
        // start picker activity
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_copy);
        intent.putExtra("action_drawable_id", R.drawable.ic_copy_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
    }

    public void onNodeMove(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;
        // start picker activity
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_move);
        intent.putExtra("action_drawable_id", R.drawable.ic_move_white_24dp);
        // set the source node id
        intent.putExtra("source_node_id", mPathNodeIds.peek());
        // set the ids of the nodes to move
        intent.putExtra("node_ids", nodeIds);
        startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
    }

    public void onNodeDelete(long[] nodeIds) {
        mSelectedNodeIds = nodeIds;
        // create dialog fragment
        DeleteDialogFragment fragment = new DeleteDialogFragment();
        // show dialog fragment
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    public void onNodeShare(long nodeId) {
        Log.d(LOG_TAG, "onNodeShare: " + nodeId);
        mSelectedNodeId = nodeId;
        // create dialog fragment
        CreateDownloadShareDialogFragment fragment = new CreateDownloadShareDialogFragment();
        // show dialog fragment
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
    }

    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);
        // query the node's data
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_ALL,
                null,
                null,
                null);
        if (cursor != null && cursor.moveToNext()) {
            // put data into a bundle
            Bundle args = new Bundle();
            args.putString("type", cursor.getString(1));
            args.putString("name", cursor.getString(2));
            args.putString("extension", cursor.getString(3));
            args.putString("path", cursor.getString(9));
            args.putLong("size", cursor.getLong(4));
            args.putInt("file_class", cursor.getInt(15));
            args.putString("created_at", cursor.getString(11));
            args.putString("created_by", cursor.getString(12));
            args.putString("changed_at", cursor.getString(13));
            args.putString("changed_by", cursor.getString(14));
            args.putString("notes", cursor.getString(16));
            // close the cursor
            cursor.close();
            // create dialog fragment
            NodeDetailsDialogFragment fragment = new NodeDetailsDialogFragment();
            // save data to fragment as arguments
            fragment.setArguments(args);
            // show dialog fragment
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    // callback for create dialog to notify about creating a room
    @Override
    public void onCreateRoom() {
        // create dialog fragment
        CreateRoomDialogFragment fragment = new CreateRoomDialogFragment();
        // show dialog fragment
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_ROOM);
    }

    // callback for create dialog to notify about creating a folder
    @Override
    public void onCreateFolder() {
        // create dialog fragment
        CreateFolderDialogFragment fragment = new CreateFolderDialogFragment();
        // show dialog fragment
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_FOLDER);
    }

    // callback for create dialog to notify about uploading a file
    @Override
    public void onUploadFile() {
        if (!mApplication.hasReadExternalStoragePermission()) {
            // request the permission (asynchronously)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS);
                    }
                }
            }).start();
        } else {
            // just execute with permission present
            onChooseUploadFile();
        }
    }

    private void onChooseUploadFile() {
        // create the intent to call the file manager
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // we want to be able to upload all files from the device
        intent.setType("*/*");
        // we only want files which can be opened
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // if present: allow selection of multiple items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // start the file manager activity and listen for the result
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    // callback for create dialog to notify about uploading a photo
    @Override
    public void onUploadPhoto() {
        // create the intent to call the file manager
        Intent intent = new Intent(Intent.ACTION_PICK);
        // we want to be able to upload photos
        intent.setType("image/*");
        // if present: allow selection of multiple items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // start the file manager activity and listen for the result
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    // callback for create dialog to notify about uploading a video
    @Override
    public void onUploadVideo() {
        // create the intent to call the file manager
        Intent intent = new Intent(Intent.ACTION_PICK);
        // we want to be able to upload videos
        intent.setType("video/*");
        // if present: allow selection of multiple items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // start the file manager activity and listen for the result
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    // callback for create dialog to notify about taking a photo
    @Override
    public void onTakePhoto() {
        File file;
        try {
            // create unique name
            String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
                    .format(new Date());
            // store temp file in upload directory
            File dir = new File(getFilesDir().getAbsolutePath() + "/uploads");
            // create temp file in upload directory, store name for later reference
            file = File.createTempFile(fileName, ".jpg", dir);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Creation of camera temp file failed! ('" + e.getMessage() + "')");
            return;
        }
        // create new intent to capture a photo
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // store file name
        mTakePhotoName = file.getName();
        // create uri using provider
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);
        // extend intent by storing the temporary file for the activity to use
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // if we have an application that can handle this intent:
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // start the intent
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
        } else {
            // strange: no camera application: inform user
            Log.e(LOG_TAG, "Could not find a camera application!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_application));
        }
    }

    // callback for create room dialog
    @Override
    public void onCreateRoomDialogCreate(String name) {
        // call helper method to actually create the room
        executeRoomCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateRoomDialogCancel() {
        // nothing to do here
    }

    // callback for create folder dialog
    @Override
    public void onCreateFolderDialogCreate(String name) {
        // call helper method to actually create the folder
        executeFolderCreation(mPathNodeIds.peek(), name);
    }

    @Override
    public void onCreateFolderDialogCancel() {
        // nothing to do here
    }

    @Override
    public void onDownloadDialogCancel() {
        // cancel the download of the current file
        cancelFileDownload(mDownloadNodeId);
    }

    @Override
    public void onUploadDialogCancel() {
        cancelFileUpload(mUploadBatchId);
    }

    @Override
    public void onEditRoomDialogOk(String name) {
        Log.d(LOG_TAG, "onEditRoomDialogOk");
        executeRoomUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onEditRoomDialogCancel() {

    }

    @Override
    public void onRenameFolderDialogOk(String name) {
        Log.d(LOG_TAG, "onRenameFolderDialogOk");
        executeFolderUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onRenameFolderDialogCancel() {

    }

    @Override
    public void onEditFileDialogOk(String name) {
        Log.d(LOG_TAG, "onEditFileDialogOk");
        executeFileUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    @Override
    public void onEditFileDialogCancel() {

    }

    @Override
    public void onDeleteDialogOk() {
        Log.d(LOG_TAG, "onDeleteDialogOk");
        executeNodeDeletion(mSelectedNodeIds);
        uncheckItems();
    }

    @Override
    public void onDeleteDialogCancel() {

    }

    @Override
    public void onCreateDownloadShareDialogCreate() {
        Log.d(LOG_TAG, "onCreateDownloadShareDialogCreate");
        executeNodeShare(mSelectedNodeId);
        uncheckItems();
    }

    @Override
    public void onCreateDownloadShareDialogCancel() {

    }

    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {
        // nothing to do here
    }

    @Override
    public void onLogoutDialogOk() {
        executeLogout();
    }

    @Override
    public void onLogoutDialogCancel() {
        // nothing to do here!
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // nothing to do here
    }

    private void executeLogout() {
        new LogoutTask(mApplication).execute();
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private void executeNodeFetch(long nodeId) {
        // launch node fetch intent
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction("de.fiducia.agree21doksharing.action.FETCH_CHILDREN");
        fetchIntent.putExtra("NODE_ID", nodeId);
        fetchIntent.putExtra("CREATE_THUMBNAILS", true);
        startService(fetchIntent);
        // launch node sync intent
        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction("de.fiducia.agree21doksharing.action.SYNC");
        startService(syncIntent);
    }

    private void executeRoomCreation(long nodeId, String name) {
        // call helper service to actually create the room
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.CREATE_ROOM");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFolderCreation(long nodeId, String name) {
        // call helper service to actually create the folder
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.CREATE_FOLDER");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFileDownload(long nodeId) {
        // call helper service to download the file
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void cancelFileDownload(long nodeId) {
        // call helper service to cancel the download
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.CANCEL");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    private void executeFileUpload(int uploadBatchId, long parentNodeId, ArrayList<Uri> uris) {
        // call helper service to upload the files
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));
        startService(intent);
    }

    private void cancelFileUpload(int uploadBatchId) {
        // call helper service to cancel the upload
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.CANCEL");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        startService(intent);
    }

    private void executePhotoUpload(int uploadBatchId, long parentNodeId, Uri uri) {
        // call helper service to upload the photo
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));
        intent.putExtra("IS_PHOTO_UPLOAD", true);
        startService(intent);
    }

    private void executeRoomUpdate(long nodeId, String name) {
        // call helper service to update the room
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPDATE_ROOM");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFolderUpdate(long nodeId, String name) {
        // call helper service to update the folder
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPDATE_FOLDER");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeFileUpdate(long nodeId, String name) {
        // call helper service to update the file
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPDATE_FILE");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);
        startService(intent);
    }

    private void executeNodeCopy(long targetNodeId, long[] nodeIds) {
        // call helper service to copy node to target node
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.COPY_NODES");
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeMove(long sourceNodeId, long targetNodeId, long[] nodeIds) {
        // call helper service to move node to target node
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.MOVE_NODES");
        intent.putExtra("SOURCE_NODE_ID", sourceNodeId);
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeDeletion(long[] nodeIds) {
        // call helper service to delete the nodes
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.UPDATE_NODES");
        intent.putExtra("NODE_IDS", nodeIds);
        startService(intent);
    }

    private void executeNodeShare(long nodeId) {
        // call helper service to share the node
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.SHARE_NODE");
        intent.putExtra("NODE_ID", nodeId);
        startService(intent);
    }

    // informational methods for snackbars
    private void showInfo(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    // sync error shown with try again button
    private void showNodeSyncError(final long nodeId) {
        // create the snackbar to display the message
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, R.string.message_e_node_sync_failed,
                Snackbar.LENGTH_INDEFINITE);
        // add retry action
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retry the sync
                executeNodeFetch(nodeId);
            }
        });
        // show snackbar
        snackbar.show();
    }

    // helper method: show error only if update/logout does not occur at the same time
    private void showErrorDialog(String title, String message) {
        Fragment updateFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_UPDATE);
        Fragment logoutFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGOUT);
        Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (updateFragment == null && logoutFragment == null && errorFragment == null) {
            ErrorDialogFragment.newInstance(title,
                    message)
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    private void updateNodesLayout(LayoutType layoutType) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onLayoutChange(layoutType);
        }
    }

    private void updateSortMethod(SortMethod sortMethod) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onSortMethodChange(sortMethod);
        }
    }

    private void updateFileFilter(FileFilter fileFilter) {
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onFileFilterChange(fileFilter);
        }
    }

    private void openFile(long nodeId) {
        // get the node's details to retrieve the extension
        Cursor cursor = getContentResolver().query(
                Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC,
                null,
                null,
                null);
        String fileExtension = "";
        if (cursor != null && cursor.moveToNext()) {
            fileExtension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        // get the MIME type of the file
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if (type == null) {
            // strange: we do not know anything about this file's type: inform user
            Log.e(LOG_TAG, "Could not find MIME type for + '" + fileExtension + "'!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
        } else {
            // create uri using provider
            Uri uri = FilesProviderContract.Downloads.buildUri(nodeId);
            // create intent to view the file
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // set data and type
            intent.setDataAndType(uri, type);
            // if we have an activity to handle this intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                // invoke the activity as action view
                startActivity(intent);
            } else {
                // file not handled: strange, inform user
                Log.e(LOG_TAG, "Could not find application for + '" + type + "'!");
                showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
            }
        }
    }

    private void openImage(long parentId, long nodeId) {
        // create intent with parameters for the parent and node
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", nodeId);
        // invoke the activity
        startActivity(intent);
    }

    private void playAudio(long parentId, long nodeId) {
        // create intent with parameters for the parent and node
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("node_id", nodeId);
        // invoke the activity
        startActivity(intent);
    }

    private void playVideo(long nodeId) {
        // pause the music player
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("de.fiducia.agree21doksharing.action.PAUSE");
        startService(intent);
        mAudioPlayerOverlay.setVisibility(View.GONE);
        // start video player
        startActivity(new Intent(DirectoryActivity.this, VideoPlayerActivity.class).putExtra("VideoNode", nodeId));
    }

    private void shareLink(String accessKey) {
        // assemble the link
        String serverUrl = mApplication.getSettings().getServerName();
        String path = "/#/public/shares-downloads";
        String link = serverUrl + path + '/' + accessKey;

        // create intent to share the link
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(intent, getText(R.string.share_link)));
    }

    private void startSearch(long folderId) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("node_id", folderId);
        startActivity(intent);
    }

    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=de.fiducia.agree21doksharing"));
        startActivity(intent);
    }

    private boolean checkIsDownloadCompleted(long nodeId) {
        // query the downloads table to get the state of the download
        Cursor cursor = getContentResolver().query(
                Downloads.buildUri(nodeId),
                Downloads.PROJECTION_ALL,
                null,
                null,
                null);
        // get the state or set to default value
        int state = 0;
        if (cursor != null && cursor.moveToNext()) {
            state = cursor.getInt(2);
        }
        // close the cursor
        if (cursor != null) {
            cursor.close();
        }
        return state == DbContract.STATE_FINISHED;
    }
}
