/*
 * Runs a podcast episode list screen. It gets a playlist, shows it in a RecyclerView through
 * PodcastListAdapter, and turns button, row and menu actions into requests to background services:
 * play, pause, stop, skip, download, delete, share and set-as-sound. It binds AudioService and
 * AudioCacheService in onStart and unbinds them in onStop, and it listens for broadcasts from
 * those services, the playlist manager and the ringtone service to refresh the list, seek bar and
 * status text. A fixed playlist is built from resource arrays directly, while an expandable one
 * comes back from Podcast27912_PlaylistManager through its static current playlist. Setting a
 * sound passes a write-settings check and a storage permission request, and the pending request is
 * kept in fields between those callbacks.
 */
package com.mivorio.dev245803.app705674;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the selection and context-menu
 * listener for list rows. updateAdapter passes this activity into PodcastListAdapter for those
 * roles.
 */
public class Podcast27912 extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeSelectionListener,
        PodcastListAdapter.EpisodeContextMenuListener
{
    /**
     * Static, so one value serves every instance. While it is false, onEpisodeContextMenu never
     * adds Download or Download and Play for remote episodes that are not cached.
     */
    private static boolean downloadEnabled = false;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Lowercases the activity type and appends a suffix, so the value is "podcast_event". It is
     * called next to getActivityTitleForAnalytics after play, download-and-play and refresh
     * actions.
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Holds -1 until onCreate resolves it through ActivityIdResolver.getId. Both share paths pass
     * it to ActivityIdResolver.getName to get a fallback name when no track text is available.
     */
    int themeColor = -1;

    /**
     * Takes the last swatch color from onToolbarSwatchReady that was not -1.
     */
    private int toolbarColor;

    /**
     * The episode list. Its adapter is created lazily by updateAdapter, so code that reaches the
     * adapter through getAdapter checks for null before using it.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so updateAdapter can scroll to the saved row and savePlaylistState can read
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Service instance taken from the binder in audioConnection. It stays null until the first
     * connection and is set to null again in onDestroy, so callers guard on it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioServiceBound turns true in onServiceConnected, and audioServiceBinding turns true as
     * soon as bindService is called. startAudioService will not bind while either is set, and
     * onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Set in cacheConnection. The adapter and cachedFileExists read it, and several context menu
     * actions send an explicit intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The same bound and binding pair as for the audio service. onStart uses it to bind the cache
     * service once, and onStop uses it to unbind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The CacheCleanupTask started most recently. Each service connection or LOADED broadcast
     * replaces it with a new task, and onStop cancels whichever one is stored.
     */
    private CacheCleanupTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver replaces it with the manager's playlist after a load
     * or expand.
     */
    private Playlist playlist;
    private CacheSource cacheItems;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The sound request waiting on permissions. Group 1, 2 and 3 mean ringtone, notification and
     * alarm, as mapped in ensureStoragePermission, and the item is the playlist index. -1 in
     * either field means nothing is pending. Both values survive the trip through the settings
     * screen and the permission prompt, and they are reset to -1 whenever that flow ends.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * When true, the first track starts once the audio service and the playlist are both ready, in
     * onServiceConnected or updateAdapter, and whichever runs it clears the flag. onCreate sets it
     * to false.
     */
    private boolean pendingAutoStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set by showRefreshing when no refresh menu item exists yet, so onCreateOptionsMenu can
     * repeat the request once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable. The list is then
     * loaded, expanded and saved through Podcast27912_PlaylistManager instead of being built in
     * onCreate. The flag decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated repeat-mode taps change the text of that
     * toast instead of queueing a new toast for each tap.
     */
    private Toast toast = null;

    private int flagMaskA = 0xDFFFFFFF;
    private int flagMaskB = 0xDFFFFFFF;

    /**
     * The display rotation captured at the end of onCreate. It stays -1 if the window manager
     * returns no display.
     */
    private int rotation = -1;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled from the
     * trackInfo fields in each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog applies it again.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track info dialog. A null or empty value hides that section, and every
     * one of them is saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set by the track info action and cleared by
     * showTrackInfo, by an asset open failure, by cancelling the progress dialog, or by onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * isNewErrorHtml compares this with a live stream URI. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog should show its content. showTrackInfo sets it, and the
     * dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Gates for the ringtone, notification, alarm and share context actions. onContextItemSelected
     * skips those groups while the matching flag is false, and onEpisodeContextMenu adds the share
     * entry only when shareEnabled is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Decides between showing the share item as an always-visible action and removing it from the
     * options menu.
     */
    private boolean showShareAction = false;

    /**
     * The visibility the blink task applies on its next run. It is flipped after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that constructed the activity.
     * showTrackInfo and the fetch error paths use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same string resource onCreate uses for the toolbar title.
        return getString(R.string.Podcast27912_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout has to provide every view looked up by id later, such as recycler,
        // contentAdLayout, track_title and time_current. onCreate dereferences recycler without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for an item. With a title, the text is the title, then an optional
     * parenthesised list of album, artist and abbreviated date joined by commas, then a space and
     * the URI. Without a title, it is the URI alone. The result always goes through the
     * listening_to string, even when the description inside is empty.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if (item != null) {
            String title = item.title;
            // A missing or empty title falls back to the bare URI. When the URI is also missing or
            // empty, the description is empty.
            if ((title == null) || (title.length() == 0)) {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    desc = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                desc = title;
                // Worked example: title "Ep 1", album "Show" and artist "Host" with no date give
                // "Ep 1 (Show, Host)". A title with only a date gives "Ep 1 (", the formatted
                // date, then ")".
                if (hasAlbum || hasArtist || hasDate) {
                    desc = desc + " (";
                    if (hasAlbum) {
                        desc = desc + album;
                        if (hasArtist) {
                            desc = desc + ", " + artist;
                        }
                        if (hasDate) {
                            // DateParser parses the stored date string, and DateUtils formats it
                            // in the default locale as an abbreviated date without a time.
                            desc = desc + ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        desc = desc + artist;
                        if (hasDate) {
                            desc = desc + ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        desc = desc + DateUtils.formatDateTime(
                                this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    desc = desc + ")";
                }
                // The title is non-empty on this path, so the separating space before the URI is
                // always added.
                if (desc.length() > 0) {
                    desc = desc + " ";
                }
                desc = desc + item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * The last gate before setAsSound. It records the group and item first. If
     * write-external-storage is already granted, the sound change runs at once; otherwise the
     * permission is requested with the group number as the request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void ensureStoragePermission(int group, int itemId)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read back from the field, not the
                                        // parameter, so it is whatever group is pending when the
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Podcast27912.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Any answer other than the positive button abandons the
                                        // pending sound change.
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation also abandons the request.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        }
        else {
            // Permission is already granted, so the group maps straight to a RingtoneManager type.
            // An unknown group does nothing but still clears the pending fields.
            switch(group) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Sends a LOAD request to Podcast27912_PlaylistManager with the playlist file name and the
     * caller's age limit in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver adopts the loaded playlist, or falls
     * back to expandPlaylist.
     */
    private void loadPlaylistFile(long default_max_age)
    {
        Intent i = new Intent("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.LOAD",
                null, this, Podcast27912_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
                "Podcast27912_playlist.json");
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.MAX_AGE_MILLISECS",
                default_max_age);
        startService(i);
    }

    /**
     * Keeps the text for onSaveInstanceState, then writes it to the track title view. The view is
     * looked up again after playTrackAt or onStop has cleared the cached reference. If the layout
     * lacks that view, only the stored text changes.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reapplied by onCreate after recreation.
     */
    private String statusText;

    /**
     * Uses the same lazy lookup as setStatusText, for the elapsed-time label that progressUpdater
     * and the position broadcast update.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Takes the result of a track info fetch. The task and pending item are cleared at once; the
     * dialog swap is posted to handler, so a listener may call this from a worker thread. Artist,
     * album and year are blanked, so the dialog shows only title, stream status and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than only dismissing it, drops the
                    // managed instance, so the next showDialog for it creates a fresh one.
                    Podcast27912.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    // When there is no metadata, either null or the object TrackInfo.empty()
                    // returns, only the item title is kept and the status block is empty, which
                    // hides that section.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Worked example: item title "Live" and song title "Song A" give
                            // "Live", two line separators, then "Song A".
                            trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero streamStatus counts as online. The five status lines are
                        // joined with the platform line separator: online state, current and
                        // unique listeners, peak, maximum, then bitrate.
                        String onlineStr = info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                                            : getString(R.string.metadata_status_offline);
                        String currentListenersStr = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListenersStr = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListenersStr = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = onlineStr + NL
                            + currentListenersStr + NL + peakListenersStr + NL
                            + maxListenersStr + NL + bitrateStr;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info view resets the scroll offset, so the description opens at the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null string that differs from lastErrorHtml, including when
     * lastErrorHtml is still null. Null input returns false. onPrepareDialog uses the result to
     * decide between fetching a live stream's metadata and showing an empty info view.
     */
    private boolean isNewErrorHtml(String newHtml)
    {
        boolean result = false;
        if ((newHtml != null) && (!newHtml.equals(lastErrorHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the path the cache
     * reports for that URI exists on disk. CacheCleanupTask calls it from its background thread.
     */
    private boolean cachedFileExists(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Passes the prompt, the click handler and the cancel handler to the support library classes,
     * then calls show on the result. Both callers' handlers treat every button except the positive
     * one, and cancellation, as giving up the pending request.
     */
    private void showPermissionDialog(String prompt,
            DialogInterface.OnClickListener posClickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.c.a(this).b(prompt)
                .a(posClickHandler)
                .b(posClickHandler)
                .a(cancelHandler).b().show();
    }

    /**
     * The first step when the app may not write system settings. It records the pending group and
     * item. On the positive button it opens the system write-settings screen for this package with
     * request code 50, and onActivityResult takes the flow up again from there.
     */
    private void requestWriteSettingsPermission(int group, int itemId)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app705674"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the result
     * stays true. From 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is ignored and
     * the grant is checked again. The flow moves on to the storage permission step only if the
     * grant now holds and both pending fields are set; otherwise the request is dropped. The
     * superclass is called after the switch for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                        ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission and match its sound groups. A
     * grant runs setAsSound with the pending item. A denial or an empty grantResults array does
     * nothing. The pending fields are cleared on every path, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the track at position through the audio service. It moves the playlist cursor first,
     * then reads the item from the adapter, and stops there if the adapter has no item or the
     * service is not bound. The service gets this playlist, player type 2 and cache use, and the
     * play intent carries the track index. The cache's saved position is added when it is zero or
     * more: a saved 90000 gives SEEK_TO 90000, and a negative value leaves SEEK_TO out.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev245803.app705674" + ".extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int resumePosition = cacheService.getSavedPosition(item.uri);
                if (resumePosition >= 0) {
                    i.putExtra("com.mivorio.dev245803.app705674" + ".extra.SEEK_TO", resumePosition);
                }
            }
            startService(i);
            // Makes setStatusText look up the title view again on its next call.
            trackTitleView = null;
            // The started service is also bound when no binding exists, so audioConnection
            // delivers the service reference to this screen.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to install the item at position as a ringtone, notification or alarm
     * sound; the item, playlist folder and type travel as extras. Each refusal shows a long toast
     * instead: no mounted external storage, no playlist, no item at that index, or a live stream.
     * Ringtones are also refused when the phone type is PHONE_TYPE_NONE, while notification and
     * alarm sounds are not.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Without a telephony service, the device is treated as having a phone
                        // radio, so the ringtone is attempted.
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isCellAvailable = true;
                        if (tm != null) {
                            isCellAvailable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if ((isCellAvailable) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings, and any other type throws
     * IllegalArgumentException. Every call in this class passes one of the three types.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Handles the on-screen transport and mode buttons by view id. A null view or an unknown id
     * does nothing. Play, pause and stop go to the audio service as intents and need it bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist. Player type 2 is set both on the service field and as an extra.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev245803.app705674" + ".extra.TRACK_INDEX",
                               (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // the local cursor moves and the list is redrawn without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL becomes
                // SEQUENTIAL. The new order is stored only on the playlist, and the toast still
                // shows when there is no playlist to store it on.
                Playlist.PlaybackOrder curOrder = getPlayOrder();
                String text = null;
                if (curOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    curOrder = Playlist.PlaybackOrder.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    curOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.playbackOrder = curOrder;
                }
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current
                // mode counts as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row once AdHelper.runAfterAd runs the launch action.
     * The playlist is published through setCurrentPlaylist before the launch, so the episode
     * screen can read it. FLAG_ACTIVITY_CLEAR_TOP clears activities above an episode screen
     * already in the task. Negative positions are ignored.
     */
    @Override
    public final void onEpisodeSelected(int position)
    {
        if (position >= 0) {
            Intent trackActivityIntent = new Intent(this, Podcast27912_Episode.class);
            trackActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackActivityIntent.putExtra("TRACK_INDEX", position);
            Podcast27912_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.runAfterAd(this, new ActivityLaunchAction(this, trackActivityIntent));
        }
    }

    /**
     * Fills the long-press menu for row index. Each entry uses the row index as its item id and a
     * MENU_GROUP constant as its group, which is how onContextItemSelected recovers both the
     * action and the row. A missing playlist or an invalid index adds nothing. Without a bound
     * cache service, only the share entry can appear.
     */
    @Override
    public final void onEpisodeContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Rows that can play without downloading: no item, an item that is not remote, a
                // local item, or one already in the cache.
                if (((item == null) || (!item.isRemote()) || (item.isLocal())
                    || (cacheService.isCached(item.uri)))) {
                    // playable means this row is the current track of the playlist the audio
                    // service holds, so the transport entries act on live playback rather than on
                    // saved positions.
                    boolean playable = ((audioService != null)
                            && (playlist.isSame(audioService.getPlaylist())))
                            && (playlist.isCurrentIndex(index));
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is the one playing now.
                    if (!playable || (state != AudioService.PlayerState.Playing)) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playable) {
                        // Pause is offered while playing or preparing, and Stop in every state
                        // except Stopped.
                        if ((state == AudioService.PlayerState.Playing)
                        || (state == AudioService.PlayerState.Preparing)) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        // For a row that is not current, Rewind appears only when the cache holds
                        // a saved position past zero.
                        if (cacheService.getSavedPosition(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null) {
                        if (cacheService.isCached(item.uri)) {
                            menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                else {
                    // Remote rows that are not cached. Download entries appear only when downloads
                    // are enabled and the item is not queued, downloading, downloaded or playing.
                    // Download and Play is also withheld while the item is streaming.
                    if (downloadEnabled) {
                        CacheItem.CacheState state = cacheService.getState(item.uri);
                        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
                                        index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD,
                                    index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is in progress.
                    if (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                                index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState state = cacheService.getState(item.uri);
                    if ((state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
                        menu.add(MENU_GROUP_STREAM,
                                index, 0, R.string.audio_context_menu_stream);
                    }
                    // For remote rows, the transport entries use the service's isPlaying and
                    // isPaused instead of the playlist's playerState.
                    boolean playable = ((audioService != null)
                            && (playlist.isSame(audioService.getPlaylist())))
                            && (playlist.isCurrentIndex(index));
                    if (playable && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        if (cacheService.getSavedPosition(item.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action picked from the long-press menu, reading the row from the item id and the
     * action from the group id. An item id of -1 or an unknown group goes to the superclass. Known
     * groups return true even when their guard skips the action, so the menu counts the item as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent i = null;
            result = true;
            switch (item.getGroupId()) {
                // Play and Stream take the same path: both start the row through playTrackAt.
                case MENU_GROUP_PLAY:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_STREAM:
                    playTrackAt(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only remote, non-live items are downloaded. With the cache service
                            // bound, download is called directly; otherwise an explicit DOWNLOAD
                            // intent starts AudioCacheService. The last download argument and the
                            // AUTOPLAY extra are false here.
                            boolean canDownload = audioItem.isRemote();
                            if (canDownload && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent odi = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    odi.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
                                    odi.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                                    startService(odi);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean canDownload = audioItem.isRemote();
                            // The same as Download, with the last argument and AUTOPLAY set to
                            // true. AudioCacheServiceReceiver starts the track when a DOWNLOADED
                            // or ALREADY_IN_CACHE broadcast for a URI in this playlist carries
                            // AUTOPLAY true.
                            if (canDownload && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent odi = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    odi.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
                                    odi.putExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", true);
                                    startService(odi);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, and there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Deletion goes through the bound service or, if it is not bound, a DELETE
                        // intent. AudioCacheServiceReceiver shows a toast when a DELETED broadcast
                        // names a URI in this playlist.
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent odi = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                odi.putExtra("com.mivorio.dev245803.app705674.extra.FROM_URI", audioItem.uri);
                                startService(odi);
                            }
                        }
                    }
                    break;
                // Sends the row's describeItem text as plain text through ACTION_SEND. A missing
                // playlist or item shows a toast and sends nothing.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            String msgText = null;
                            AudioItem audioitem = playlist.getItem(index);
                            if (audioitem != null) {
                                msgText = describeItem(audioitem);
                                if (msgText.length() == 0) {
                                    String siteName = ActivityIdResolver.getName(
                                            this, themeColor);
                                    msgText = getString(R.string.listening_to, siteName);
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, msgText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        // On the current track of the service's playlist, the player also seeks to
                        // 0. For any other row only the cache's saved position is reset, which
                        // needs the cache service. Nothing happens without both the audio service
                        // and the playlist.
                        boolean playable = (playlist.isSame(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(index));
                        boolean needUpdateAdapter = false;
                        if (playable) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSavedPosition(playlist.getTrackUri(index), 0);
                            }
                            needUpdateAdapter = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setSavedPosition(playlist.getTrackUri(index), 0);
                                needUpdateAdapter = true;
                            }
                        }
                        if (needUpdateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and Stop act only on the row that is the current track of the
                    // service's playlist. They set player type 2 and cache use, then send the
                    // action as an intent.
                    if ((audioService != null) && (playlist != null)
                            && ((playlist.isSame(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index))))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && ((playlist.isSame(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index))))
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    // Notification, alarm and ringtone all start here. Without the write-settings
                    // grant, the user goes to the system settings screen first; with it, the
                    // storage permission step follows directly. Groups 2, 3 and 1 match the
                    // mapping in ensureStoragePermission.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Keeps the item and shows the progress dialog. onPrepareDialog then
                            // starts the fetch, whose result ends in showTrackInfo.
                            pendingTrackItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Group ids for context menu entries, each distinct, so onContextItemSelected has one case per
     * group. Ringtone, notification and alarm use 1, 2 and 3, the same numbers the permission
     * steps use for those sounds.
     */
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Sets up the list, restores saved dialog and menu state, then chooses where the playlist
     * comes from. If the playlist manager is not already loading, an expandable playlist is loaded
     * from its file, and a fixed one is built from the resource arrays and shown at once. If the
     * manager is loading, only the flags are set, and a later manager broadcast fills the list.
     */
    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Podcast27912_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 on every new instance, so this lookup runs on each creation.
        if (themeColor == -1) {
            themeColor = ActivityIdResolver.getId(this);
        }

        // These keys mirror onSaveInstanceState. A missing key leaves booleans false, strings null
        // and the scroll offset 0.
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstance.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            // A recreated screen shows the same status message as before.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }
        // Auto-start is not restored from saved state; it starts false on every creation.
        pendingAutoStart = false;
        if (!Podcast27912_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast27912_track_types, R.array.Podcast27912_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is showing or pending, the age limit is 0; otherwise
                // it is one day. 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before
                // it widens to long.
                long tooOldMillis = (showingTrackInfo || (pendingTrackItem != null) ?
                        0 : (1000 * 60 * 60 * 24));
                loadPlaylistFile(tooOldMillis);
            }
            else {
                // The fixed playlist is built locally from the four resource arrays, with manual
                // add mode, repeat off, the current play order and the episode activity's class
                // name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast27912/podcast_playlist_705674_245803_27912";
                expander = expander.addTracks(this,
                        R.array.Podcast27912_track_files,
                        R.array.Podcast27912_track_titles,
                        R.array.Podcast27912_track_descriptions,
                        R.array.Podcast27912_track_types);
                expander.addMode = Playlist.AddMode.MANUAL;
                expander.playbackOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27912_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // The manager is mid-load. On a fresh start the expandable flags are worked out again;
            // after recreation the restored values stand.
            if (savedInstance == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast27912_track_types, R.array.Podcast27912_track_files);
            }
            // An expansion already running shows the refresh indicator, or defers it until the
            // menu exists.
            if (Podcast27912_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        if (dpy != null) {
            rotation = dpy.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the earlier toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Left empty, so this hook runs no superclass code.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Creates the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill, and both its button and cancellation clear
     * showingTrackInfo, so it is not shown again after recreation. The progress dialog is
     * indeterminate. Cancelling it stops the fetch task and removes the dialog, but only when a
     * task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.c.a(this).a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).b();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = pd;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs on every showDialog, so the content is rebuilt each time the dialog
        // appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Content is filled only while showingTrackInfo is true. Artist, album, year,
                // stream status and description all follow one rule: a null or empty value hides
                // the heading, divider line and text, and a non-empty value shows all three.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (textView != null) {
                            // An empty title is replaced by the track_has_no_title string rather
                            // than hidden.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (scroll != null) {
                                    // The scroll is posted to the view, so it runs after the new
                                    // description text has been laid out.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Starts the fetch for the item stored by the track info action. A live stream
                // runs MetadataFetchTask on its URI when isNewErrorHtml accepts the URI; otherwise
                // an empty result is shown directly. Other items read an asset through
                // AssetInfoTask or a remote URI through RemoteInfoTask. infoTask holds whichever
                // task runs, so cancelling the dialog can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackItem = item;
                            PodcastTrackListener listener = new PodcastTrackListener(this,
                                    item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        PodcastInfoListener listener = new PodcastInfoListener(this,
                                item);
                        String uri;
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets open relative to the playlist folder when one is set.
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new PodcastTrackUpdater(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no stored item, PodcastToastNotifier is posted and no fetch starts.
                    if (handler != null) {
                        handler.post(new PodcastToastNotifier(this));
                    }
                }
                break;
        }
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter, passing this activity
     * as its context and listener arguments. Later calls swap in the new playlist and, when bound,
     * the cache service. It then scrolls to the listIndex saved by savePlaylistState, 0 by
     * default. If an auto-start is pending and the service is bound, it plays the first track when
     * the service is stopped, or paused on another playlist.
     */
    private void updateAdapter()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this,
                        this, this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast27912));
            }
            else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoStart && (playlist != null) && (audioService != null)) {
                boolean playing = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    /**
     * Inflates the options menu and trims it. Following showShareAction, the share item either
     * becomes an always-visible action with a share icon or is removed. The refresh item stays
     * only when needRefreshAction is set, and it is kept in refreshItem for showRefreshing and
     * hideRefreshing. A refresh requested before this point is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Asks the playlist manager to save the playlist to its JSON file. The playlist is published
     * through setCurrentPlaylist before the SAVE intent goes out, so the manager sees this
     * instance. PLAYLIST_SAVED broadcasts are received but take no action.
     */
    private void savePlaylist()
    {
        final Intent i = new Intent("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.SAVE",
                null, Podcast27912.this, Podcast27912_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
                "Podcast27912_playlist.json");
        Podcast27912_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Uses the playlist's order first, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getPlayOrder()
    {
        Playlist.PlaybackOrder playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playbackOrder;
            }
            else {
                if (audioService != null) {
                    playOrder = audioService.getPlaybackOrder();
                }
                else {
                    playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return playOrder;
    }

    /**
     * Shows Go to current track only when the service holds this playlist and the playlist has a
     * current index. onServiceConnected and PlaylistManagerReceiver call
     * supportInvalidateOptionsMenu, so this check runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playing = (playlist.isSame(audioService.getPlaylist()));
                int index = playlist.getCurrentIndex();
                menuItem.setVisible(playing && (index != -1));
            }
            else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the refresh menu item exists, it is passed to the support library call and the deferred
     * flag is cleared. Otherwise startProgressWhenReady records the request, so
     * onCreateOptionsMenu repeats it once the item exists.
     */
    private void showRefreshing()
    {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Passes the refresh item, when present, to the support library call. The deferred flag is
     * cleared in both cases, so a pending request is dropped too.
     */
    private void hideRefreshing()
    {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
     * this screen's id, add mode, play order, repeat mode and episode activity, but no tracks
     * added, is published first. The EXPAND intent then names the four arrays and the JSON file
     * and asks for a save afterwards. The refresh indicator starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast27912_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast27912/podcast_playlist_705674_245803_27912";
        expander.addMode = Playlist.AddMode.MANUAL;
        expander.playbackOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev245803.app705674.Podcast27912_Episode";
        Podcast27912_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27912_track_files);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27912_track_titles);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27912_track_descriptions);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27912_track_types);
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.FILENAME",
                "Podcast27912_playlist.json");
        i.putExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshing();
    }

    /**
     * Handles options items. Any item not handled here, and any case that sets result to false,
     * also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before refreshing, so updateAdapter can scroll back
                // to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String msgText = "";
                // Share text prefers what the service reports as now playing: the listening_to
                // text, unless the track text equals the no_track string, then the current item's
                // URI. Without now-playing text, it describes the playlist's current item. If the
                // text is still empty, it names the site resolved from themeColor.
                if ((audioService != null) && audioService.hasNowPlaying()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        msgText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null) {
                        if (msgText.length() > 0) {
                            msgText = msgText + " ";
                        }
                        msgText = msgText + audioitem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        msgText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (msgText.length() == 0) {
                    String siteName = ActivityIdResolver.getName(
                            this, themeColor);
                    msgText = getString(R.string.listening_to, siteName);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(i);
                break;
            // Repeat items need a playlist. Without one they return false and pass to the
            // superclass. No toast appears, because the message is null.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
                result = false;
                break;
            }
            case R.id.goto_current_track:
                // Opens the episode screen at the current track when the service holds this
                // playlist and a current index exists. Otherwise a toast says there is no current
                // track.
                if ((playlist != null) && (audioService != null)) {
                    boolean playing = (playlist.isSame(audioService.getPlaylist()));
                    int index = playlist.getCurrentIndex();
                    if (playing && (index != -1)) {
                        Intent trackActivityIntent = new Intent(this, Podcast27912_Episode.class);
                        trackActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackActivityIntent.putExtra("TRACK_INDEX", index);
                        Podcast27912_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackActivityIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                result = false;
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Applies the repeat mode to whichever of the service and playlist exist. It stores the enum
     * name under REPEAT_MODE in a named preferences file with a blocking commit. A null or empty
     * message skips the toast, which keeps the options-menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app705674.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. The prev and
     * next buttons and AudioServiceReceiver use it to decide whether service state concerns this
     * list.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSame(audioService.getPlaylist());
        }
        return result;
    }

    // Hands a freshly loaded playlist to the audio service, carrying over the current track and state.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service and a new playlist. When the service has no
        // playlist yet, the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's playlist with the new one. If they do not match and are not the
                // same playlist, the method returns and the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The index comes from the service's playlist unless it is -1 or points at an
                    // item other than the one the service is playing. In that case the playing
                    // item is looked up in the new playlist with indexOf, then indexOfUri, and the
                    // index stays -1 if both fail.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new playlist does not hold, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied over, so the list reflects the service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's serviceRef. If the service already holds a
            // non-empty playlist that is the same as this screen's, that instance replaces the
            // local one and goes to the adapter. If the service holds none or an empty one, this
            // screen's playlist is handed over. A different non-empty playlist is left in place.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Now that the service is known, cache states can be checked against what it
                // plays, so a fresh cleanup task starts.
                cacheTask = new CacheCleanupTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }
                // A pending auto-start plays the first track now that the service exists.
                if (pendingAutoStart) {
                    playTrackAt(0);
                    pendingAutoStart = false;
                }
            }
            // The menu is rebuilt because Go to current track depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads this screen's cache file. A LOADED broadcast for that file name restarts the
            // cleanup and redraws the list in AudioCacheServiceReceiver.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Podcast27912_cache.dat");
            // Cache use is switched on for the service only when it holds this playlist.
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSame(audioService.getPlaylist()))) {
                audioService.setUseCache(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheTask = new CacheCleanupTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and detaches the adapter from the cache. cacheService keeps
            // its last reference.
            cacheBound = false;
            cacheItems = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSource) null);
            }
        }
    };

    // Toggles the current time label on and off.
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up. Each run applies blinkVisible
            // and then flips it, so successive runs alternate between visible and invisible, and
            // the label keeps its layout space while hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and elapsed time from the service position, showing 0:00 when
            // the position is -1. While the service plays, it posts itself on the seek bar again
            // after 1000 ms. The loop ends once playback stops or onStop sets seekBar to null.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast27912.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's player state
     * name and current index, in this activity's private preferences with a blocking commit.
     * onPause and the refresh action call it, and updateAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void startAudioService()
    {
        // Binding is skipped while one is in progress or established, so repeated calls do not
        // stack connections. The START intent carries player type 2, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if ((!audioServiceBound) && (!audioServiceBinding)) {
            audioServiceBinding = true;
            Intent i = new Intent("com.mivorio.dev245803.app705674.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each start reads the play mode again, binds both services at most once, and registers
        // the four receivers. A receiver field that is still set means that receiver is
        // registered, and onStop undoes this by unregistering each one and setting it to null.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent i = new Intent("com.mivorio.dev245803.app705674.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(i, cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // The cache filter covers downloads, status changes, already-cached items, deletions,
            // loading, cancellation and errors. Every filter here also carries CATEGORY_DEFAULT.
            IntentFilter br_ifilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR");
            br_ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, br_ifilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter br_ifilter = new IntentFilter("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.broadcast.ERROR");
            br_ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, br_ifilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter br_ifilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR");
            br_ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, br_ifilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter br_ifilter = new IntentFilter(
                    "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            br_ifilter.addAction(
                    "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            br_ifilter.addAction(
                    "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            br_ifilter.addAction(
                    "com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            br_ifilter.addAction("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.ERROR");
            br_ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, br_ifilter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && (!Podcast27912_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Teardown mirrors onStart. The cleanup task is cancelled, both services are unbound with
        // their flags reset, and the four receivers are unregistered. The adapter is detached from
        // the cache before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSource) null);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so they are looked up again later; a null seekBar also stops
        // progressUpdater from posting itself again. The refresh indicator and its deferred flag
        // are reset.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any running track info fetch and drops the pending item and the audio service
        // reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on restart. An EXPANDED status runs the expansion
        // again, a SAVED status reloads the file with the one-day age limit, and any other status
        // changes nothing. The ad is refreshed in the same branch.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Podcast27912_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long tooOldMillis = 1000 * 60 * 60 * 24;
                loadPlaylistFile(tooOldMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance)
    {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending fetch item is saved only when set, so onCreate reads null otherwise. The
        // dialog's scroll offset is captured only while the dialog shows; otherwise the key is
        // left out and onCreate restores 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retain for a configuration change, and onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so it survives leaving the screen.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Reacts to the cache broadcasts registered in onStart. STATUS_CHANGE redraws the list.
     * DOWNLOADED or ALREADY_IN_CACHE for a URI in this playlist starts that track when AUTOPLAY is
     * true, and DELETED for such a URI shows a toast. LOADED for this screen's cache file restarts
     * the cleanup task, and ERROR with a non-empty message shows as a toast. CANCELLED takes no
     * action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String uri = i.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean autoplay = false;
                    int index = -1;
                    if (playlist != null) {
                        // URIs not found in this playlist are ignored.
                        index = playlist.indexOfUri(uri);
                    }
                    if (index != -1) {
                        autoplay = i.getBooleanExtra("com.mivorio.dev245803.app705674.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The play intent goes out even when the service is unbound.
                            // startAudioService then binds, so this screen receives the reference.
                            Intent start = new Intent("com.mivorio.dev245803.app705674.audio.action.PLAY",
                                    null, Podcast27912.this, AudioService.class);
                            start.putExtra(
                                    "com.mivorio.dev245803.app705674.extra.TRACK_INDEX",
                                    index);
                            start.putExtra(
                                    "com.mivorio.dev245803.app705674.extra.PLAYER_TYPE",
                                    2);
                            startService(start);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = i.getStringExtra("com.mivorio.dev245803.app705674.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }
                    if (index != -1) {
                        Toast.makeText(Podcast27912.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra("com.mivorio.dev245803.app705674.extra.FILENAME");
                // Only the file loaded in cacheConnection counts; other cache files are ignored.
                if ((filename != null) && (filename.equals("Podcast27912_cache.dat"))) {
                    cacheTask = new CacheCleanupTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = i.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                if ((errorMsg != null) && (errorMsg.length() > 0)) {
                    Toast.makeText(Podcast27912.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, and ignores all of them unless the service is playing this
     * screen's playlist. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and
     * time label, and ERROR writes its message to the status text. Now-playing and track-change
     * broadcasts take no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent i)
        {
            String action = i.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(action)) {
                    i.getStringExtra("com.mivorio.dev245803.app705674.extra.STATE");
                    i.getIntExtra("com.mivorio.dev245803.app705674.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app705674.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is absent.
                        int seekPosition = i.getIntExtra("com.mivorio.dev245803.app705674.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
                else if ("com.mivorio.dev245803.app705674.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app705674.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app705674.broadcast.ERROR".equals(action)) {
                    String errorMsg = i.getStringExtra("com.mivorio.dev245803.app705674.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setStatusText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. Neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static current playlist, set to repeat OFF and the current play order, synced with
     * the service and shown. A loaded playlist is saved again at once, and an expansion also hides
     * the refresh indicator. PLAYLIST_NOT_LOADED falls back to expandPlaylist, and an
     * ERROR_EXPANDING status hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent i)
        {
            String action = i.getAction();
            if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and either has no playlist or holds the one this screen showed until now; the
                // service then receives the new playlist afterwards.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The play order is read before the swap, so the previous playlist's order carries
                // over to the new one.
                Playlist.PlaybackOrder playOrder = getPlayOrder();
                Playlist servicePlaylist = Podcast27912_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A freshly loaded playlist is written back to its file, which also publishes
                    // it again through setCurrentPlaylist.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playOrder = getPlayOrder();
                Playlist servicePlaylist = Podcast27912_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshing();
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev245803.app705674.Podcast27912.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = i.getStringExtra("com.mivorio.dev245803.app705674.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra holds a PlaylistStatus name. valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to check the cache service's entries against files on disk and
     * against the audio service's playback, and redraws the list afterwards when anything changed.
     * It reads the activity's playlist and service fields directly. Its loops stop early once it
     * is cancelled, as onStop does.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {}

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean requestUpdate = false;
            if ((playlist != null) && (cacheService != null)) {
                // Readable storage is required to keep a downloaded flag, and writable storage to
                // resume queued downloads.
                boolean allowCacheCleanup = StorageUtils.isReadable();
                boolean allowDownloads = StorageUtils.isWritable();
                if (audioService != null) {
                    boolean playing = (playlist.isSame(audioService.getPlaylist()));
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), and each state update that uses isCurrent also requires
                    // playing.
                    AudioItem curItem = (playing ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    int n = playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(curItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unreadable or the
                                // cached file is missing. For example, an entry marked downloaded
                                // whose file is gone becomes not downloaded, and the list is
                                // redrawn.
                                if (cacheItem.downloaded
                                        && !(allowCacheCleanup && cachedFileExists(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    requestUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries for remote, non-live items are downloaded again
                                // when storage is writable. PLAYING or STREAMING on a row that is
                                // not the current item of this playlist is reset to STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playing || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    requestUpdate = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, or PAUSED while it
                            // is paused. A stopped service leaves the state unchanged.
                            if (playing && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        requestUpdate = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        requestUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    requestUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded flags are checked.
                    int n = playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(allowCacheCleanup && cachedFileExists(uri))) {
                                cacheService.setDownloaded(uri, false);
                                requestUpdate = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(requestUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone. Otherwise the adapter is redrawn only when
            // an entry changed.
            boolean requestUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (requestUpdate) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
