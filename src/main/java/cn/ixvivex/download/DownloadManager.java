/*
 * Shows the app's downloads as one list with three collapsible sections: in progress, downloaded
 * and installed. onCreate builds the state and the list view. onPostCreate starts and binds the
 * download service, and onServiceConnected loads the three lists from the DBHelperUtil cache,
 * flattens them into mListItems and registers a binder callback. Each callback is passed to the UI
 * thread, where it patches or rebuilds mListItems before the adapter is notified. Row buttons send
 * pause, resume, stop or install operations to the service by URL, and a broadcast receiver fills
 * in icons as they arrive. onDestroy undoes the registrations and binding and recycles cached
 * bitmaps.
 */
package cn.ixvivex.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixvivex.CloudApi;
import cn.ixvivex.Global;
import cn.ixvivex.R;
import cn.ixvivex.Utilities;
import cn.ixvivex.util.BitmapUtil;
import cn.ixvivex.util.DialogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Serves as the activity, its service connection, its dialog listener and its list listener at
 * once. Every callback below reads and writes the same fields.
 */
public class DownloadManager extends Activity implements
ServiceConnection, View.OnClickListener, DialogUtil.DialogListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

		private XListView mListView;
		private DownloadResultAdapter mAdapter;

		boolean mListItemsChanged;
		private boolean mDestroyed = false;
		private FileInfo mEntry = null;
		/**
		 * One expand flag per section, indexed 0 for downloading, 1 for downloaded and 2 for
		 * installed. All three start expanded; header clicks in onItemClick toggle them, and both
		 * updateListItems overloads read them.
		 */
		private boolean[] mShowListItems = new boolean[] 
				{true, true, true};
		private boolean mBackKeyTracing;

		/**
		 * The three section lists hold the latest snapshot from mdbHelperUtil. They stay null
		 * until onServiceConnected loads them.
		 */
		private List<FileInfo> mDownloadingList;
		private List<FileInfo> mDownloadedList;
		private List<FileInfo> mInstalledList;
		/**
		 * Flat adapter data: for each section, a String header followed by its FileInfo rows.
		 * Headers are always present, even when a section is collapsed. Changed only on the UI
		 * thread, where the adapter reads it.
		 */
		private LinkedList<Object> mListItems;
		private LinkedList<Object> mListItemsCopy;

		/**
		 * Bitmap cache keyed by image id, passed to the Utilities image lookups. releaseBitmaps
		 * recycles its contents in onDestroy.
		 */
		private HashMap<String, Bitmap> mIcons;
		/**
		 * Maps an icon's image id to the ImageView waiting for it. Weak references let a view that
		 * has been dropped be collected while its icon is still pending.
		 */
		private HashMap<String, WeakReference<ImageView>> mImageViewsRef;

		private TextView mTitleText;
		private String mTitle;

		/**
		 * Null until onServiceConnected and again after onServiceDisconnected; the row click
		 * handler skips the service call while it is null.
		 */
		private IDownloadService mService;
		private DBHelperUtil mdbHelperUtil;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
				// init must run before initViews, so the receiver is registered and mListItems
				// exists before the adapter is attached.
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.activity_download_results);

				init();
				initViews();
		}
		@Override
		protected void onDestroy()
		{
				// The callback is unregistered before unbinding, so the service stops sending
				// notifications to an activity that is going away. A RemoteException here is
				// ignored, because teardown must continue regardless.
				mDestroyed = true;
				if (mService != null)
				{
						try
						{
								mService.unregisterCallback(mCallback);
						}
						catch (RemoteException ex)
						{
						}
				}
				mListItems.clear();
				mListItemsCopy.clear();
				mImageViewsRef.clear();
				// The adapter is detached before releaseBitmaps recycles the cached icons.
				mListView.setAdapter(null);
				unbindService(DownloadManager.this);
				unregisterReceiver(mReceiver);

				releaseBitmaps();
				super.onDestroy();
		}
		private void releaseBitmaps()
		{
				// Null entries and bitmaps that are already recycled are skipped, so calling this
				// twice is harmless.
				for (Bitmap b : mIcons.values())
				{
						if (b != null && !b.isRecycled())
						{
								b.recycle();
						}
				}
				mIcons.clear();
		}
		@Override
		protected void onPostCreate(Bundle savedInstanceState)
		{
				super.onPostCreate(savedInstanceState);
				// Binding with BIND_AUTO_CREATE makes the system call onServiceConnected once the
				// service is up; list data is only loaded at that point.
				DownloadService.startService(DownloadManager.this);
				bindService(new Intent(DownloadManager.this, DownloadService.class), 
						DownloadManager.this, Context.BIND_AUTO_CREATE);
		}
		@Override
		protected void onNewIntent(Intent intent)
		{
				super.onNewIntent(intent);
		}

		/**
		 * Returns 0 for a section that has not been loaded yet, so a header can still show a count
		 * of 0.
		 */
		private int getListCount(List<FileInfo> list)
		{
				return list != null ? list.size() : 0;
		}
		/**
		 * Rebuilds the flat adapter list from the current section lists and the expand flags.
		 * Example: 2 downloading entries, a collapsed downloaded section with 3 entries and 1
		 * installed entry give downloading header, 2 entries, downloaded header "(3)", installed
		 * header, 1 entry, which is 7 items.
		 */
		private void updateListItems()
		{
				synchronized (mListItems)
				{
						mListItems.clear();
						mListItems.add(this.getString(R.string.downloadmanager_downloading) + 
								"(" + Integer.toString(getListCount(mDownloadingList)) + ")");
						if (mShowListItems[0])
								mListItems.addAll(mDownloadingList);
						mListItems.add(this.getString(R.string.downloadmanager_downloaded) + 
								"(" + Integer.toString(getListCount(mDownloadedList)) + ")");
						if (mShowListItems[1])
								mListItems.addAll(mDownloadedList);
						mListItems.add(this.getString(R.string.downloadmanager_installed) + 
								"(" + Integer.toString(getListCount(mInstalledList)) + ")");
						if (mShowListItems[2])
								mListItems.addAll(mInstalledList);
				}
		}
		/**
		 * Runs on the UI thread for each service notification. A filesize or completeSize of
		 * -1 leaves that field unchanged.
		 */
		private void updateListItems(String url, int filesize, int completeSize, int state)
		{
				synchronized (mListItems)
				{
						// states 1, 5 and 6 move the entry between sections, so reload everything
						if (state == DBHelper.DOWNLOADED ||
								state == DBHelper.DOWNLOADINSTALLED ||
								state == DBHelper.DOWNLOADREMOVE
								)
						{
								// The installed list is sorted by install time after every reload;
								// without this step, rebuilt lists would lose the order used at
								// connection time.
								mDownloadingList = mdbHelperUtil.getCacheDownLoadingInfo();
								mDownloadedList = mdbHelperUtil.getCacheDownLoadedInfo();
								mInstalledList = mdbHelperUtil.getCacheInstalledInfo();
								Collections.sort(mInstalledList, FileInfo.sInstallTimeComparator);

								mListItems.clear();
								mListItems.add(this.getString(R.string.downloadmanager_downloading) + 
										"(" + Integer.toString(getListCount(mDownloadingList)) + ")");
								if (mShowListItems[0])
										mListItems.addAll(mDownloadingList);
								mListItems.add(this.getString(R.string.downloadmanager_downloaded) + 
										"(" + Integer.toString(getListCount(mDownloadedList)) + ")");
								if (mShowListItems[1])
										mListItems.addAll(mDownloadedList);
								mListItems.add(this.getString(R.string.downloadmanager_installed) + 
										"(" + Integer.toString(getListCount(mInstalledList)) + ")");
								if (mShowListItems[2])
										mListItems.addAll(mInstalledList);
						}
						else
						{
								boolean found = false;
								// Only FileInfo rows are searched, and the loop stops at the first
								// entry with a matching URL. An entry in a collapsed section is
								// not in mListItems, so it is never found here and leads to the
								// full reload below.
								for (Object o : mListItems)
								{
										if (!(o instanceof FileInfo))
										{
												continue;
										}
										FileInfo info = (FileInfo) o;
										if (info.getUrl().equals(url))
										{
												found = true;
												// A pause keeps the last known sizes and changes
												// only the state, so the progress shown freezes
												// where it was.
												if (state == DBHelper.DOWNLOADPAUSE) {
														info.setState(state);
												} else {
														if (filesize != -1)
																info.setFileSize(filesize);
														if (completeSize != -1)
																info.setCompleteSize(completeSize);
														info.setState(state);
												}
												break;
										}
								}
								// An unknown URL usually means a new download or a collapsed
								// section, so the lists are reloaded from the cache and rebuilt as
								// above.
								if (!found)
								{
										mDownloadingList = mdbHelperUtil.getCacheDownLoadingInfo();
										mDownloadedList = mdbHelperUtil.getCacheDownLoadedInfo();
										mInstalledList = mdbHelperUtil.getCacheInstalledInfo();
										Collections.sort(mInstalledList, FileInfo.sInstallTimeComparator);

										mListItems.clear();
										mListItems.add(this.getString(R.string.downloadmanager_downloading) + 
												"(" + Integer.toString(getListCount(mDownloadingList)) + ")");
										if (mShowListItems[0])
												mListItems.addAll(mDownloadingList);
										mListItems.add(this.getString(R.string.downloadmanager_downloaded) + 
												"(" + Integer.toString(getListCount(mDownloadedList)) + ")");
										if (mShowListItems[1])
												mListItems.addAll(mDownloadedList);
										mListItems.add(this.getString(R.string.downloadmanager_installed) + 
												"(" + Integer.toString(getListCount(mInstalledList)) + ")");
										if (mShowListItems[2])
												mListItems.addAll(mInstalledList);
								}
						}
				}
		}

		/**
		 * Fills in an icon once its download has finished. The broadcast carries the image id
		 * under "image_id".
		 */
		private BroadcastReceiver mReceiver = new BroadcastReceiver()
		{
				@Override
				public void onReceive(Context context, Intent intent)
				{
						String action = intent.getAction();
						if ("com.7youxi.IMAGE_DOWNLOADED".equals(action))
						{
								String id = intent.getStringExtra("image_id");
								// Acts only when mIcons already holds a key for this id and a view
								// registered by getView is still reachable.
								if (mIcons.containsKey(id))
								{
										WeakReference<ImageView> iv = mImageViewsRef.get(id);
										if (iv != null)
										{
												ImageView image = iv.get();
												if (image != null)
												{
														// The view may have been recycled for another entry
														// since it was registered. Its current FileInfo tag
														// is turned back into an image id, and the bitmap is
														// set only if that id still matches the broadcast.
														String tag = ((FileInfo) image.getTag()).getIconUrl();
														String str = Utilities.getImageId("gii_", tag);
														if (str.equals(id))
														{
																Bitmap bitmap = Utilities.getImageById(mIcons, false, id, tag);
																//图片圆角
																Bitmap btp = BitmapUtil.convertBitmap(bitmap, 10.0f);
																image.setImageBitmap(btp);
														}
												}
										}
								}
						}
				}
		};

		/**
		 * Loads the section lists, rebuilds the flat list and refreshes the adapter, then
		 * registers for progress callbacks. If registration throws a RemoteException, the list
		 * stays static from here on.
		 */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
				mService = IDownloadService.Stub.asInterface(service);

				mDownloadingList = mdbHelperUtil.getCacheDownLoadingInfo();
				mDownloadedList = mdbHelperUtil.getCacheDownLoadedInfo();
				mInstalledList = mdbHelperUtil.getCacheInstalledInfo();
				Collections.sort(mInstalledList, FileInfo.sInstallTimeComparator);
				updateListItems();
				runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
								mAdapter.notifyDataSetChanged();
						}
				});
				try
				{
						mService.registerCallback(mCallback);
				}
				catch (RemoteException ex)
				{
				}

		}
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
				try
				{
						mService.unregisterCallback(mCallback);
				}
				catch (RemoteException ex)
				{
				}
				// Clearing the service makes later row clicks skip downloadOperation until a new
				// connection is made.
				mService = null;
		}
		private IDownloadCallback mCallback = new IDownloadCallback.Stub()
		{
				@Override
				public void downloadNotify(final String url, final int filesize, final int completeSize, final int state) throws RemoteException
				{
						// This can run on a binder thread. The list the adapter reads is changed
						// and the adapter notified together on the UI thread.
						runOnUiThread(new Runnable() {

								@Override
								public void run()
								{
										updateListItems(url, filesize, completeSize, state);
										mAdapter.notifyDataSetChanged();
								}

						});

				}
		};
		/**
		 * Creates the DB helper, the icon cache and its view map, and both item lists, and
		 * registers the icon broadcast receiver that onDestroy unregisters.
		 */
		private void init()
		{
				{
						mdbHelperUtil = new DBHelperUtil(getApplicationContext());
						mIcons = new HashMap<String, Bitmap>();
						mImageViewsRef = new HashMap<String, WeakReference<ImageView>>();

						IntentFilter f = new IntentFilter("com.7youxi.IMAGE_DOWNLOADED");
						registerReceiver(mReceiver, f);

						mListItems = new LinkedList<Object>();
						mListItemsCopy = new LinkedList<Object>();
				}

		}
		private void initViews()
		{
				mAdapter = new DownloadResultAdapter();
				mListView = (XListView) findViewById(R.id.xListView);
				// Pull-to-refresh and load-more are turned off, so onRefresh and onLoadMore below
				// are never needed.
				mListView.setPullRefreshEnable(false);
				mListView.setPullLoadEnable(false);
				mListView.setAdapter(mAdapter);
				mListView.setXListViewListener(this);
				mListView.setOnItemClickListener(this);

				mListView.setShowBackground(false);

				clearQueueNotification();
		}

		@Override
		public void onBackPressed()
		{
				this.finish();
		}

		/**
		 * Cancels the queue-complete notification. The code uses a layout resource id as the
		 * notification id, and NotificationManager.cancel only removes a notification posted with
		 * that same id.
		 */
		private void clearQueueNotification()
		{
				NotificationManager nm =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				final int id = R.layout.notification_download_queue_complete;
				nm.cancel(id);
		}

		@Override
		public void onClick(View v)
		{
		}

		/**
		 * Holds the views of a section header row, created in getView for String items.
		 */
		private static final class DownloadSubtitleViewHolder
		{
				TextView tv_title;
				ImageView iv_indicator;
		}

		/**
		 * Shared by all four buttons of every item row. Each button's tag holds the adapter
		 * position it was last bound to, and the handler reads the item at that position to choose
		 * the operation from the button id and the entry's state.
		 */
		private View.OnClickListener mDownloadItemListener = new View.OnClickListener()
		{
				@Override
				public void onClick(View v)
				{
						int pos = (Integer) v.getTag();
						// Checks the position again, because the list may have shrunk since the
						// row was bound, for example after a cancel removed an item.
						if (pos < 0 || pos >= mListItems.size())
								return;
						Object o = mListItems.get(pos);
						if (o instanceof FileInfo)
						{
								FileInfo entry = (FileInfo) o;

								int state = entry.getState();
								// Stays -1 when no branch picks an operation. This fails the
								// operation > 0 test below, so nothing is sent to the service.
								int operation = -1;
								if (v.getId() == R.id.btn_left)
								{
										if (state == DBHelper.DOWNLOADING)
										{
												operation = DownloadService.MSG_PAUSE_DOWNLOAD;
												String toast = getString(R.string.pause) + entry.getName();
												Utilities.toast(toast);
										}
										else if (state == DBHelper.DOWNLOADPAUSE)
										{
												// Resuming or restarting needs the network. With no
												// network a toast is queued and the click does
												// nothing.
												if (noNetworkShown())
														return;
												operation = DownloadService.MSG_CONTINUE_DOWNLOAD;
												String toast = getString(R.string.resume) + entry.getName();
												Utilities.toast(toast);
										}
										else if (state == DBHelper.DOWNLOADFAILED ||
												state == DBHelper.DOWNLOADNOMEM
												)
										{
												if (noNetworkShown())
														return;
												operation = DownloadService.MSG_CONTINUE_DOWNLOAD;
												String toast = getString(R.string.restart) + entry.getName();
												Utilities.toast(toast);
										}
								}
								else if (v.getId() == R.id.btn_right)
								{
										if (state == DBHelper.DOWNLOADED)
										{
												operation = DownloadService.MSG_INSTALL_APK;
										}
										else
										{
												operation = DownloadService.MSG_STOP_DOWNLOAD;
												// The cancelled row is removed locally so it
												// disappears at once. The header count still shows
												// the old number until the next rebuild. Click
												// handlers run on the UI thread, so runOnUiThread
												// runs the notify immediately.
												mListItems.remove(pos);
												runOnUiThread(new Runnable() {
														@Override
														public void run()
														{
																mAdapter.notifyDataSetChanged();
														}
												});
										}
								}
								else if (v.getId() == R.id.btn_action_left)
								{
										if (state == DBHelper.DOWNLOADED)
										{
												operation = DownloadService.MSG_INSTALL_APK;
										}
										else
										{
												// run it
												Utilities.startApk(entry.getPackageName());
										}
								}
								else if (v.getId() == R.id.btn_action_right)
								{
										if (state == DBHelper.DOWNLOADED)
										{
												// The entry is kept until the user answers the
												// confirmation dialog, and onDialogOK or
												// onDialogCancel clears it.
												mEntry = entry;

												runOnUiThread(new Runnable() {
														@Override
														public void run()
														{
			                            			DialogUtil.showDialog(DownloadManager.this, 
			                            				 "", 
			                         						 getResources().getString(R.string.delete_apk),
			                         						 DownloadManager.this);
														}
												});

										}
										else
										{
												// For an entry that is not in the downloaded state,
												// the right action button is the uninstall action,
												// matching the label set in getView for installed
												// entries.
												Utilities.uninstallAPK(DownloadManager.this, entry.getPackageName());
										}
								}
								if (operation > 0 && mService != null)
								{
										try {
												mService.downloadOperation(entry.getUrl(), operation);
										} catch (RemoteException e) {
												e.printStackTrace();
										}
								}
						}
				}
		};

		@Override
		public void onDialogOK(int id) {
				{
						// Deletes the APK file only when external storage is present and the file
						// exists. The cache row for the URL is deleted in every case, so a missing
						// file does not leave the entry behind.
						if (mEntry != null)
						{
								if (Utilities.isSDCardPresent()) 
								{
										File file = new File(mEntry.getPath());
										if (file.exists()) 
										{
												file.delete();
										}
								}
								mdbHelperUtil.delete(mEntry.getUrl());
						}						
				}
				mEntry = null;
		}
		@Override
		public void onDialogCancel(int id) {
				mEntry = null;
		}

		/**
		 * Holds the views of a download row. Buttons, progress bar and hint visibility are reset
		 * in getView on each bind, because rows are reused across states.
		 */
		private static final class DownloadItemViewHolder
		{
				ImageView im_icon, im_divider;
				Button btn_left;
				Button btn_right;
				ProgressBar pb_download;
				TextView tv_title;
				TextView tv_detail;
				TextView tv_installtime;
				Button btn_actionLeft, btn_actionRight;
				View layout_status;
				TextView tv_hint;
		}

		private class DownloadResultAdapter extends BaseAdapter
		{

				@Override
				public int getCount()
				{
						return mListItems == null ? 0 : mListItems.size();
				}

				@Override
				public Object getItem(int position)
				{
						// Returns null past the end. getView relies on this when it looks at
						// position + 1 for the last row.
						return mListItems != null && mListItems.size() > position ? mListItems.get(position) : null;
				}

				@Override
				public long getItemId(int position)
				{
						return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
						Object o = getItem(position);
						// The next item decides the divider: a header next means this row ends its
						// section.
						Object next = getItem(position + 1);


						if (o instanceof String)
						{
								// No view types are declared, so a recycled view may come from
								// either layout. The holder type in the tag decides whether the
								// view can be reused or a header row must be inflated.
								if (convertView == null || !(convertView.getTag() instanceof DownloadSubtitleViewHolder))
								{
										LayoutInflater inflater = LayoutInflater.from(DownloadManager.this);
										convertView = inflater.inflate(R.layout.list_item_subtitle, null);
										DownloadSubtitleViewHolder viewHolder = new DownloadSubtitleViewHolder();
										viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
										viewHolder.iv_indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);

										convertView.setTag(viewHolder);
								}
								String str = (String) o;
								DownloadSubtitleViewHolder viewHolder = (DownloadSubtitleViewHolder) convertView.getTag();
								viewHolder.tv_title.setText(str);
								// The section is found by prefix, because header strings are the
								// section label followed by "(count)". If no prefix matches, the
								// first section's flag is used.
								int i = 0;
								if (str.startsWith(DownloadManager.this.getString(R.string.downloadmanager_downloading)))
								{
										i = 0;
								}
								else if (str.startsWith(DownloadManager.this.getString(R.string.downloadmanager_downloaded)))
								{
										i = 1;
								}
								else if (str.startsWith(DownloadManager.this.getString(R.string.downloadmanager_installed)))
								{
										i = 2;
								}

								if (mShowListItems[i])
								{
										viewHolder.iv_indicator.setImageResource(R.drawable.downloadmanager_expand);
								}
								else
								{
										viewHolder.iv_indicator.setImageResource(R.drawable.downloadmanager_collapse);
								}
						}
						else if (o instanceof FileInfo)
						{
								// A recycled header view fails the holder check below, so an item
								// layout is inflated in its place.
								FileInfo entry = (FileInfo) getItem(position);

								if (convertView == null || !(convertView.getTag() instanceof DownloadItemViewHolder))
								{
										LayoutInflater inflater = LayoutInflater.from(DownloadManager.this);
										convertView = inflater.inflate(R.layout.list_item_download_native, null);
										DownloadItemViewHolder viewHolder = new DownloadItemViewHolder();
										viewHolder.im_icon = (ImageView) convertView.findViewById(R.id.iv_gameicon);
										viewHolder.btn_left = (Button) convertView.findViewById(R.id.btn_left);
										viewHolder.btn_right = (Button) convertView.findViewById(R.id.btn_right);
										viewHolder.pb_download = (ProgressBar) convertView.findViewById(R.id.pb_progress);
										viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
										viewHolder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
										viewHolder.tv_installtime = (TextView) convertView.findViewById(R.id.tv_installtime);
										viewHolder.btn_actionLeft = (Button) convertView.findViewById(R.id.btn_action_left);
										viewHolder.btn_actionRight = (Button) convertView.findViewById(R.id.btn_action_right);
										viewHolder.layout_status = convertView.findViewById(R.id.layout_downloading_status);
										viewHolder.tv_hint = (TextView) convertView.findViewById(R.id.tv_hint);
										viewHolder.im_divider = (ImageView) convertView.findViewById(R.id.iv_divider);

										convertView.setTag(viewHolder);
								}
								DownloadItemViewHolder viewHolder = (DownloadItemViewHolder) convertView.getTag();

								// On a cache hit, the icon is drawn with rounded corners at once.
								// On a miss, the view is registered for the broadcast receiver.
								Bitmap bitmap = Utilities.getImage(mIcons, false, "gii_", entry.getIconUrl());
								if (bitmap != null)
								{
										Bitmap btp = BitmapUtil.convertBitmap(bitmap, 10.0f);
										viewHolder.im_icon.setImageBitmap(btp);
								}
								else
								{
										// remember the view so the icon can be set once it is downloaded
										String id = Utilities.getImageId("gii_", entry.getIconUrl());
										// A recycled ImageView may still be registered under the
										// previous entry's image id. That mapping is removed so
										// the old icon cannot be routed to this row.
										if (viewHolder.im_icon.getTag() != null)
										{
												String tag = ((FileInfo) viewHolder.im_icon.getTag()).getIconUrl();
												tag = Utilities.getImageId("gii_", tag);
												mImageViewsRef.remove(tag);
										}
										mImageViewsRef.put(id, new WeakReference<ImageView>(viewHolder.im_icon));
										viewHolder.im_icon.setTag(entry);
								}

								// click handlers for the item buttons
								viewHolder.btn_left.setOnClickListener(mDownloadItemListener);
								viewHolder.btn_left.setTag(Integer.valueOf(position));
								viewHolder.btn_left.setFocusable(false);
								viewHolder.btn_right.setOnClickListener(mDownloadItemListener);
								viewHolder.btn_right.setTag(Integer.valueOf(position));
								viewHolder.btn_right.setFocusable(false);
								viewHolder.btn_actionLeft.setOnClickListener(mDownloadItemListener);
								viewHolder.btn_actionLeft.setTag(Integer.valueOf(position));
								viewHolder.btn_actionLeft.setFocusable(false);
								viewHolder.btn_actionRight.setOnClickListener(mDownloadItemListener);
								viewHolder.btn_actionRight.setTag(Integer.valueOf(position));
								viewHolder.btn_actionRight.setFocusable(false);

								// Hidden only before a header. The last row in the whole list has
								// null next and keeps its divider.
								if (next != null && (next instanceof String))
								{
										viewHolder.im_divider.setVisibility(View.INVISIBLE);
								}
								else
								{
										viewHolder.im_divider.setVisibility(View.VISIBLE);
								}

								int value = 0;
								String detail = "", installtime = "";
								// Finished and installed entries show a full bar and the size, or
								// an unknown-size text when the size is 0 or less.
								if (entry.getState() == DBHelper.DOWNLOADED
										|| entry.getState() == DBHelper.DOWNLOADINSTALLED)
								{
										value = 100;
										if (entry.getFileSize() > 0)
										{
												detail = Utilities.size(entry.getFileSize());
										}
										else
										{
												detail = getString(R.string.unknownsize);
										}
										// An install time of 0 or less is looked up from the
										// package manager and stored on the entry, so later binds
										// of the same entry skip the lookup.
										long time;
										if (entry.getInstallTime() > 0)
										{
												time = entry.getInstallTime();
										}
										else
										{
												time = Utilities.getPackageInstallTime(entry.packageName);
												entry.setInstallTime(time);
										}
										// The install-time line appears only for installed entries
										// with a known time. It uses the relative day text when
										// Utilities returns one, and otherwise an absolute date.
										if (entry.getState() == DBHelper.DOWNLOADINSTALLED && time > 0)
										{
												String distance = Utilities.getDayDistanceString(time);
												if (distance.length() > 0)
												{
														installtime = distance + "安装";
												}
												else
												{
														String format = "yyyy年MM月dd日安装";
														SimpleDateFormat formatter = new SimpleDateFormat(format);
														Date date = new Date(time);
														installtime = formatter.format(date);
												}
										}
								}
								else if (entry.getFileSize() > 0)
								{
										// 100.0f makes the division floating point. With 33,600 of
										// 100,000 bytes, percent is 33.6. The text rounds it to
										// "34%" while the bar truncates it to 33.
										float percent = 100.0f * entry.getCompleteSize() / entry.getFileSize();
										DecimalFormat df = new DecimalFormat("#");
										detail = df.format(percent) + "%(" + Utilities.size(entry.getFileSize()) + ")";
										value = (int) percent;
								}
								else
								{
										// With no file size yet, the row shows the waiting text
										// and an empty bar.
										detail = getString(R.string.waiting);
								}
								if (viewHolder.pb_download != null)
								{
										viewHolder.pb_download.setProgress(value);
										viewHolder.pb_download.setVisibility(View.VISIBLE);
										// The hint is hidden by default. Only the failed and
										// out-of-memory states below show it, and they hide the
										// bar instead.
										viewHolder.tv_hint.setVisibility(View.GONE);
								}
								if (entry != null)
								{
										viewHolder.tv_title.setText(entry.getName());
										viewHolder.tv_detail.setText(detail);
										if (installtime.length() > 0) {
												viewHolder.tv_installtime.setText(installtime);
												viewHolder.tv_installtime.setVisibility(View.VISIBLE);
										} else {
												viewHolder.tv_installtime.setVisibility(View.GONE);
										}
										viewHolder.btn_left.setVisibility(View.VISIBLE);
										viewHolder.btn_right.setVisibility(View.VISIBLE);

										viewHolder.tv_detail.setTextColor(0xFF7D7D7D);
										// Each state sets which button pair is shown and its
										// labels. These labels must match the branches in
										// mDownloadItemListener, which choose the action by button
										// id and state.
										switch (entry.getState())
										{
										case DBHelper.DOWNLOADING:
										{
												viewHolder.layout_status.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_left, R.string.pause);
												Global.setButtonState(viewHolder.btn_right, R.string.cancel);
												viewHolder.btn_actionLeft.setVisibility(View.INVISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.INVISIBLE);
										}
												break;
										case DBHelper.DOWNLOADPAUSE:
										{
												viewHolder.layout_status.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_left, R.string.resume);
												Global.setButtonState(viewHolder.btn_right, R.string.cancel);
												viewHolder.btn_actionLeft.setVisibility(View.INVISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.INVISIBLE);
										}
												break;
										// Finished states hide the download status area and show
										// the action buttons instead: install and delete here, run
										// and uninstall for installed entries.
										case DBHelper.DOWNLOADED:
										{
												viewHolder.btn_actionLeft.setVisibility(View.VISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_actionLeft, R.string.install);
												Global.setButtonState(viewHolder.btn_actionRight, R.string.delete);

												viewHolder.layout_status.setVisibility(View.GONE);
										}
												break;
										case DBHelper.DOWNLOADINSTALLED:
										{
												viewHolder.btn_actionLeft.setVisibility(View.VISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_actionLeft, R.string.run);

												Global.setButtonState(viewHolder.btn_actionRight, R.string.uninstall);

												viewHolder.layout_status.setVisibility(View.GONE);
										}
												break;
										case DBHelper.DOWNLOADFAILED:
										{
												viewHolder.layout_status.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_left, R.string.restart);
												Global.setButtonState(viewHolder.btn_right, R.string.cancel);
												viewHolder.btn_actionLeft.setVisibility(View.INVISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.INVISIBLE);
												viewHolder.tv_hint.setVisibility(View.VISIBLE);
												viewHolder.tv_hint.setText(R.string.hint_click_to_redownload);
												if (viewHolder.pb_download != null)
														viewHolder.pb_download.setVisibility(View.GONE);
										}
												break;
										case DBHelper.DOWNLOADNOMEM:
										{
												viewHolder.layout_status.setVisibility(View.VISIBLE);
												Global.setButtonState(viewHolder.btn_left, R.string.restart);
												Global.setButtonState(viewHolder.btn_right, R.string.cancel);
												viewHolder.btn_actionLeft.setVisibility(View.INVISIBLE);
												viewHolder.btn_actionRight.setVisibility(View.INVISIBLE);
												viewHolder.tv_hint.setVisibility(View.VISIBLE);
												viewHolder.tv_hint.setText(R.string.hint_no_mem_redownload);
												if (viewHolder.pb_download != null)
														viewHolder.pb_download.setVisibility(View.GONE);
										}
												break;
										default:
												break;
										}
								}

						}
						return convertView;
				}
		}

		/**
		 * Returns true when no network is available, after posting the no-network toast through
		 * the handler. Callers use the result to abandon the action.
		 */
		public boolean noNetworkShown()
		{
				boolean bNetworkError = false;
				if (Utilities.isNetworkAvailable(getApplicationContext()) == false) {
						bNetworkError = true;
						Message msg = handler.obtainMessage();
						msg.arg1 = 1;
						msg.arg2 = R.string.game_no_network;
						handler.sendMessage(msg);
				}
				return bNetworkError;
		}

		/**
		 * Always posts a toast: the no-network text when offline, otherwise the general
		 * network-error text. Only the offline case returns true.
		 */
		public boolean errNetworkShown() {
				boolean bNetworkError = false;
				int msgId = R.string.game_err_network;
				if (Utilities.isNetworkAvailable(getApplicationContext()) == false) {
						bNetworkError = true;
						msgId = R.string.game_no_network;
				} 

				Message msg = handler.obtainMessage();
				msg.arg1 = 1;
				msg.arg2 = msgId;
				handler.sendMessage(msg);

				return bNetworkError;
		}

		public void showToast(final int msgId) {
				runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
								Utilities.toast(msgId);
						}
				});
		}

		/**
		 * Shows a toast for messages whose arg1 is 1, using arg2 as the string resource. The
		 * handler is created with the activity, on its thread, so toasts posted here run on that
		 * thread.
		 */
		private final Handler handler = new Handler() {

				@Override  
				public void handleMessage(Message msg) 
				{
						if (msg.arg1 == 1)
						{
								Utilities.toast(msg.arg2);

						}
				}

		};

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
		{
				// XListView positions are one ahead of mListItems, so position 0 is skipped and
				// pos maps to index pos - 1. For example, with 5 items, pos 5 reads index 4 and
				// pos 6 is ignored.
				if (pos <= mListItems.size() && pos > 0)
				{
						Object o = mListItems.get(pos - 1);
						if (o != null)
						{
								// A header click toggles its section's flag and rebuilds the list.
								// An entry click records the visit and opens the game's detail
								// screen.
								if (o instanceof String)
								{
										String str = (String) o;
										if (str.startsWith(this.getString(R.string.downloadmanager_downloading)))
										{
												mShowListItems[0] = mShowListItems[0] ? false : true;
										}
										else if (str.startsWith(this.getString(R.string.downloadmanager_downloaded)))
										{
												mShowListItems[1] = mShowListItems[1] ? false : true;
										}
										else if (str.startsWith(this.getString(R.string.downloadmanager_installed)))
										{
												mShowListItems[2] = mShowListItems[2] ? false : true;
										}
										updateListItems();
										runOnUiThread(new Runnable() {
												@Override
												public void run()
												{
														mAdapter.notifyDataSetChanged();
												}
										});
								}
								else if (o instanceof FileInfo) 
								{
										FileInfo entry = (FileInfo) o;

										int gameid = entry.getGameId();
										CloudApi.recordTracing("downloadmanager", "", Integer.toString(gameid));
										Utilities.startGameDetailInfoActivity(this, gameid );
								}
						}
				}    	

		}
		@Override
		public void onRefresh() {
		}
		@Override
		public void onLoadMore() {
		}
}
