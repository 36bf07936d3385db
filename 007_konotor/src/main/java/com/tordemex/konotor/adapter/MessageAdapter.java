/*
 * Binds a list of chat messages to row views, choosing one of two row layouts for each message by
 * comparing its sender alias with the current user id read from KonotorPrefs. getView reuses
 * recycled rows through a ViewHolder stored as the row tag. It then shows or hides widgets by
 * message type: linkified text, HTML, voice with a play button and progress bar, or a picture
 * loaded through an ImageLoader. Every row gets an AudioPlayClickListener that shares the
 * adapter's readAliases map, and entries in that map make getView treat a message as read.
 * reloadMessages replaces the list contents with what MessageStore returns.
 */
package com.tordemex.konotor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordemex.konotor.KonotorPhotoViewActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.asynctask.image.ImageLoader;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.input.AudioPlayClickListener;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageAdapter extends ArrayAdapter<Message> {

	private static String TAG = MessageAdapter.class.getName();
	/**
	 * Aliases of messages counted as read whatever message.isRead() says. The same map instance is
	 * passed to every AudioPlayClickListener built in getView, so any entry a listener adds is
	 * seen here on the next bind.
	 */
	private Map<String, String> readAliases = new HashMap<String, String>();
	private Activity activity;
	private ImageLoader pictureCache;
	private ImageLoader profileCache;
	private Context context;
	/**
	 * Child views of one inflated row, stored as the row's tag so that a recycled row skips the
	 * findViewById lookups. getView fills only the public fields.
	 */
	private final class ViewHolder {
		public ImageView playButton = null;
		public TextView messageText = null;
		public TextView userName = null;
		public TextView durationText = null;
		public TextView timeText = null;
		public MediaProgressBar mediaProgress = null;
		public ImageView contactImage = null;
		public ImageView photoImage = null;
		public RelativeLayout photoContainer = null;
		public RelativeLayout stickerContainer = null;
		public ImageView uploadStatus = null;
		private ImageButton deleteButton;
		private ImageButton retryButton;
		public TextView downloadingText;
		public ProgressBar downloadProgress;
		private MessageAdapter owner;
	}

	/**
	 * Current user id, compared with each message's sender alias to pick the layout and the
	 * displayed name. It is read in the constructor and read again lazily while it is still null.
	 */
	private String currentAlias = null;
	private Drawable uploadDrawable = null;
	private Drawable tickDrawable = null;
	/**
	 * getItemViewType must return a value from 0 to getViewTypeCount() - 1, and these two values,
	 * 0 and 1, fit that range.
	 */
	private int viewTypeLeft = 0;
	private int viewTypeRight = 1;

	private MessageAdapter(Context context, int resourceId) {
		super(context, resourceId);
	}

	/**
	 * Keeps items as the adapter's backing list, builds both image loaders on the application
	 * context, and loads the tick and upload drawables once so getView can reuse them for every
	 * row.
	 */
	public MessageAdapter(Context context, int resourceId, List<Message> items, Activity activity) {
		super(context, resourceId, items);
		this.context = context;
		this.activity = activity;

		currentAlias = KonotorPrefs.getUserId(context);
		
        Context appContext = context.getApplicationContext();
        // Both loaders share one cache configuration
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(appContext,"k_cache");
        cacheParams.setMemCacheSizePercent(appContext, 0.1f /* 10% */);
		profileCache = new ImageLoader(appContext,256);
		profileCache.setLoadingImage(R.drawable.placeholder_profile);
		profileCache.setImageCache(cacheParams);
		
		pictureCache = new ImageLoader(appContext,300);
		pictureCache.setImageCache(cacheParams);
		pictureCache.setLoadingImage(R.drawable.content_picture);
		
		Resources resources = context.getResources();
		tickDrawable = resources.getDrawable(R.drawable.tick);
		uploadDrawable = resources.getDrawable(R.drawable.upload);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			
			Message message = getItem(position);
		
		ImageView playButtonLocal = null;
		TextView messageTextLocal = null;
		TextView userNameLocal = null;
		TextView durationTextLocal = null;
		TextView timeTextLocal = null;
		MediaProgressBar mediaProgressLocal = null;
		ImageView contactImageLocal = null;
		ImageView photoImageLocal = null;
		RelativeLayout photoContainerLocal = null;
		RelativeLayout stickerContainerLocal = null;
		ImageView uploadStatusLocal = null;
		TextView downloadingTextLocal = null;
		ProgressBar downloadProgressLocal = null;

		LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String messageAlias = message.getAlias();
		String binaryUrl = message.getBinaryUrl();
		String messageUserAlias = message.getMessageUserAlias(); 
		
		int type = message.getMessageType();
		int uploadStatus = message.getUploadState();
		String durationString = CommonUtils.formatDuration(message.getDurationInSecs());
		long createdMillis = message.getCreatedMillis();
		boolean isRead = message.isRead();

		String hostConvAlias = message.getHostConversationAlias();
		
		Log.d(TAG, "Host conv alias of item is "+hostConvAlias);

		
		// An alias found in readAliases overrides the stored read flag. The same map is handed to
		// the AudioPlayClickListener below.
		if (readAliases.containsKey(messageAlias)) {
			isRead = true;
		}
		
		// A fresh row is inflated for its view type and its children are cached in a new holder.
		// Because the list recycles rows by getItemViewType, a recycled row already has the layout
		// this position needs.
		if (convertView == null) {

			ViewHolder mViewHolder = new ViewHolder();

			int itemViewType;
			// Any view type other than viewTypeRight gets the conv_child_row layout.
			if ( (itemViewType = getItemViewType(position)) == viewTypeLeft || itemViewType != viewTypeRight) {
				convertView = inflater
						.inflate(R.layout.conv_child_row, parent, false);
			}
			else {
				convertView = inflater.inflate(R.layout.conv_child_row_right,
										parent, false);
			}
			playButtonLocal = convertView
					.findViewById(R.id.message_play_bt);
			messageTextLocal = convertView
					.findViewById(R.id.messageText);
			mediaProgressLocal = convertView
					.findViewById(R.id.message_play_progress);

			// The bar receives this row's play button and the activity here and again on the
			// recycled path, so both always match the row being bound.
			mediaProgressLocal.playButton = playButtonLocal;
			mediaProgressLocal.activity = activity;

			contactImageLocal = convertView
					.findViewById(R.id.contactimage);
			downloadingTextLocal = convertView
					.findViewById(R.id.downloading_your_message);
			downloadProgressLocal = convertView
					.findViewById(R.id.download_progress);
			userNameLocal = convertView
					.findViewById(R.id.user_m_name);
			durationTextLocal = convertView
					.findViewById(R.id.message_m_duration);
			timeTextLocal = convertView
					.findViewById(R.id.message_m_time);

			photoContainerLocal = convertView.findViewById(R.id.photo_rel_container);
			stickerContainerLocal = convertView.findViewById(R.id.sticker_rel_container);
			uploadStatusLocal = convertView.findViewById(R.id.upload_status);
			photoImageLocal = convertView.findViewById(R.id.photo_imageview);

			mViewHolder.contactImage = contactImageLocal;
			mViewHolder.playButton = playButtonLocal;
			mViewHolder.messageText = messageTextLocal;
			mViewHolder.mediaProgress = mediaProgressLocal;
			mViewHolder.downloadingText = downloadingTextLocal;
			mViewHolder.downloadProgress = downloadProgressLocal;
			mViewHolder.userName = userNameLocal;
			mViewHolder.durationText = durationTextLocal;
			mViewHolder.timeText = timeTextLocal;
			mViewHolder.photoContainer = photoContainerLocal;
			mViewHolder.stickerContainer = stickerContainerLocal;
			mViewHolder.uploadStatus = uploadStatusLocal;
			mViewHolder.photoImage = photoImageLocal;
			
			convertView.setTag(mViewHolder);
		}
		else {

			// The tag set at inflation is cast back. Only rows inflated by this method carry a
			// ViewHolder tag.
			ViewHolder mViewHolder = (ViewHolder) convertView.getTag();

			contactImageLocal = mViewHolder.contactImage;
			playButtonLocal = mViewHolder.playButton;
			messageTextLocal = mViewHolder.messageText;
			mediaProgressLocal = mViewHolder.mediaProgress;
			uploadStatusLocal = mViewHolder.uploadStatus;

			mediaProgressLocal.playButton = playButtonLocal;
			mediaProgressLocal.activity = activity;

			downloadingTextLocal = mViewHolder.downloadingText;
			downloadProgressLocal = mViewHolder.downloadProgress;
			userNameLocal = mViewHolder.userName;
			durationTextLocal = mViewHolder.durationText;
			timeTextLocal = mViewHolder.timeText;

			photoContainerLocal = mViewHolder.photoContainer;
			stickerContainerLocal = mViewHolder.stickerContainer;
			photoImageLocal = mViewHolder.photoImage;

		}

		// Only the message whose alias equals playingMessageAlias animates. Every other row stops its
		// bar, since a recycled bar may still be animating for a message that scrolled away.
		if ( messageAlias.equals(KonotorPrefs.playingMessageAlias) ) {
			mediaProgressLocal.setThumbOffset(1);
			mediaProgressLocal.animateProgressBar();
		}
		else {
			mediaProgressLocal.stopProgressBar();
			mediaProgressLocal.setThumbOffset(9999);			
		}

		String supportName = KonotorPrefs.getSupportName(context);
		Log.d(TAG, "Determine name "+messageUserAlias +" "+currentAlias);

		// currentAlias stays null if no user id was stored when the adapter was built. It is
		// fetched again here so that rows bound later can pick it up.
		if (currentAlias == null) {
			Log.d(TAG, "**** Refreshing currentAlias before: "+currentAlias);
			currentAlias = KonotorPrefs.getUserId(context);
			Log.d(TAG, "**** Refreshing currentAlias after: "+currentAlias);
		}

		// A sender that is neither the current user nor "temp" is shown with the support name,
		// when one is set, and without an upload mark. A null sender, the current user or "temp"
		// is labelled "You" with the mark visible. Example: with currentAlias "u1", sender "u2"
		// takes the first branch and sender "u1" takes the second.
		if ( messageUserAlias != null
				&& !messageUserAlias.equals(currentAlias)
				&& !messageUserAlias.equals("temp") ) {
			if (supportName != null) {
				userNameLocal.setText(supportName);
			}

			uploadStatusLocal.setVisibility(View.GONE);
			
			// When getAppIconAsSupport returns false, the contact image becomes the host app's
			// launcher icon, fetched from the package manager.
			if (!KonotorPrefs.getAppIconAsSupport(getContext())) {
				Drawable icon = getContext().getPackageManager()
						.getApplicationIcon(getContext().getPackageName());
				contactImageLocal.setImageDrawable(icon);
			}
		}
		else {
			String name = "You"; 
			uploadStatusLocal.setVisibility(View.VISIBLE);
			userNameLocal.setText(name);
		}

		
		// Only the uploaded and uploading states set a drawable here, using the two drawables
		// loaded once in the constructor.
		if (uploadStatus == Message.UPLOAD_STATE_UPLOADED) {
			uploadStatusLocal.setImageDrawable(tickDrawable);
		}
		else if (uploadStatus == Message.UPLOAD_STATE_UPLOADING) {
			uploadStatusLocal.setImageDrawable(uploadDrawable);
			
		} 
		

		// The voice file path is built from the host conversation alias and the message alias. It
		// is resolved for every message type because the play listener at the end of this method
		// takes it.
		KonotorFileStore fileStore = new KonotorFileStore(context, hostConvAlias);
		File file = fileStore.getFile(messageAlias);
		Log.d(TAG, "Audio file absolute path is "+file.getAbsolutePath());
		Log.d(TAG, "Does audio file exist ? "+file.exists());

		boolean isTextMessage = (type == Message.MESSAGE_TYPE_TEXT);

		boolean isAudioMessage = (type == Message.MESSAGE_TYPE_VOICE);

		// Type codes 3 and 5 are both rendered as pictures and 4 as HTML. Any code not matched by
		// the four flags falls to the last branch.
		boolean isPictureMessage = (type == 3 || type == 5);
		boolean isHtmlMessage = (type == 4);

		// Both containers start hidden on every bind, so a recycled row that showed a photo does
		// not keep it. Only the picture branch shows the photo container again.
		photoContainerLocal.setVisibility(View.GONE);
		stickerContainerLocal.setVisibility (View.GONE);
		
		
		if (isTextMessage) {
			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
			timeTextLocal.setVisibility(View.VISIBLE);
			durationTextLocal.setVisibility(View.GONE);
			String text = message.getText();

			// Lets a long press on the text open the activity's context menu.
			activity.registerForContextMenu(messageTextLocal);

			Log.d(TAG, "Setting message from DB "+text);

			messageTextLocal.setText(text);
						
	        Linkify.addLinks(messageTextLocal, Linkify.ALL);
	        
	        // Setting clickable
	        messageTextLocal.setMovementMethod(LinkMovementMethod.getInstance());

	        String linkDetectPattern = KonotorPrefs.getLinkRegex(context);
	        String linkReplacePattern = KonotorPrefs.getLinkScheme(context);
	        if (linkDetectPattern != null && linkReplacePattern != null) {
			Pattern linkPattern = Pattern.compile(linkDetectPattern);
	        Linkify.addLinks(messageTextLocal, linkPattern, linkReplacePattern);
	        }
			
			// These calls repeat the visibility set at the top of this branch, so the end state is
			// the same.
			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
		}
		else if (isHtmlMessage) {
			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
			timeTextLocal.setVisibility(View.VISIBLE);
			durationTextLocal.setVisibility(View.GONE);
			String text = message.getText();

			activity.registerForContextMenu(messageTextLocal);

			Log.d(TAG, "Setting message from DB "+text);
			
	        // Html.fromHtml turns the markup into styled spans, and subSeq is built only for the
	        // log line. No Linkify pass runs on this branch, so only links present in the HTML
	        // become clickable.
	        Spanned formattedText = Html.fromHtml(text);
	        CharSequence subSeq = formattedText.subSequence(0, formattedText.length());
			Log.d(TAG, "Sub seq "+subSeq);
			
	        messageTextLocal.setText(formattedText);

	        // Setting clickable
	        messageTextLocal.setMovementMethod(LinkMovementMethod.getInstance());

			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
		}
		else if (isAudioMessage) {
			// Voice rows hide the text and show the play button, the progress bar and the
			// formatted duration. Playback itself is left to the listener attached at the end of
			// the method.
			messageTextLocal.setVisibility(View.GONE);
			playButtonLocal.setVisibility(View.VISIBLE);
			mediaProgressLocal.setVisibility(View.VISIBLE);
			timeTextLocal.setVisibility(View.VISIBLE);
			durationTextLocal.setVisibility(View.VISIBLE);
			durationTextLocal.setText(durationString);
		}
		else if (isPictureMessage) {
			Log.d(TAG, "Picture message from DB");
			timeTextLocal.setVisibility(View.VISIBLE);
			messageTextLocal.setVisibility(View.GONE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
			durationTextLocal.setVisibility(View.GONE);

			photoContainerLocal.setVisibility(View.VISIBLE);
			
			
			// Spaces are escaped so the URLs load, e.g. "a b.jpg" becomes "a%20b.jpg".
			// A missing URL becomes "", which the checks below treat as blank.
			final String picThumbUrl = message.getPicThumbUrl() == null ? "" : message.getPicThumbUrl().replace(" ", "%20");
			int picThumbHeight = message.getPicThumbHeight();
			int picThumbWidth = message.getPicThumbWidth();
			final String picUrl = message.getPicUrl() == null ? "" : message.getPicUrl().replace(" ", "%20");
			int picHeight = message.getPicHeight();
			int picWidth = message.getPicWidth();
			
			// The thumbnail is used when both its dimensions are non-zero and its URL is not
			// blank. Otherwise the full picture is used under the same rule. Otherwise the photo
			// is hidden and the message text is shown. Example: a 120x90 thumbnail at "t.jpg" is
			// loaded even when a full URL also exists.
			if (picThumbHeight != 0 && picThumbWidth != 0 && picThumbUrl != null && !picThumbUrl.trim().isEmpty()) {
				loadImage(picThumbUrl, photoImageLocal);
				Log.d(TAG, "thum in msg adapter");
			} else if (picHeight != 0 && picWidth != 0 && picUrl != null && !picUrl.trim().isEmpty()) {
				loadImage(picUrl, photoImageLocal);
				Log.d(TAG, "full in msg adapter");
			} else {
				photoContainerLocal.setVisibility(View.GONE);
				messageTextLocal.setVisibility(View.VISIBLE);
				messageTextLocal.setText(message.getText());
				Log.d(TAG, "in msg adapter");
			}
			
			// The click opens KonotorPhotoViewActivity with a URL under "kon_m", preferring the
			// full picture and falling back to the thumbnail. Both URLs are final so this listener
			// can capture them.
			photoImageLocal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent photoViewIntent = new Intent(activity, KonotorPhotoViewActivity.class);
					photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					   if (!picUrl.trim().isEmpty()) {
						   photoViewIntent.putExtra("kon_m", picUrl);
					   }else {
						   photoViewIntent.putExtra("kon_m", picThumbUrl);
					   }
					   activity.startActivity(photoViewIntent);					
				}
			});
		}
		else {
			// Unknown types are rendered as linkified text. A fixed notice replaces text that is
			// null or empty, so the row is never blank.
			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
			timeTextLocal.setVisibility(View.VISIBLE);
			durationTextLocal.setVisibility(View.GONE);
			String text = message.getText();
			if (text == null || text.isEmpty()) {
				text = "Message cannot be displayed. Please upgrade your app to view this message";
			}

			activity.registerForContextMenu(messageTextLocal);

			Log.d(TAG, "Setting message from DB "+text);

			messageTextLocal.setText(text);
						
	        Linkify.addLinks(messageTextLocal, Linkify.ALL);
	        String linkDetectPattern = KonotorPrefs.getLinkRegex(context);
	        String linkReplacePattern = KonotorPrefs.getLinkScheme(context);
	        if (linkDetectPattern != null && linkReplacePattern != null) {
			Pattern linkPattern = Pattern.compile(linkDetectPattern);
	        Linkify.addLinks(messageTextLocal, linkPattern, linkReplacePattern);
	        }
	        
	        // Setting clickable
	        messageTextLocal.setMovementMethod(LinkMovementMethod.getInstance());

			
			messageTextLocal.setVisibility(View.VISIBLE);
			playButtonLocal.setVisibility(View.GONE);
			mediaProgressLocal.setVisibility(View.GONE);
		}

		// A creation time of 100 ms or less is treated as unset and hides the time. Larger values
		// are formatted by CommonUtils.formatTime.
		if (createdMillis > 100) {
			timeTextLocal.setText(CommonUtils.formatTime(createdMillis));
			timeTextLocal.setVisibility(View.VISIBLE);
		}
		else {
			timeTextLocal.setVisibility(View.GONE);
		}
		
		// Every row gets the message_read background, whatever isRead holds.
		convertView.setBackgroundResource(R.color.message_read);
		
		// A new listener is attached on each bind and replaces the one left from the row's
		// previous message, so a click acts on this message's file, URL and alias. It also
		// receives the adapter, the row and readAliases. setRead passes the read state worked out
		// near the top of the method.
		AudioPlayClickListener playClickListener = new AudioPlayClickListener(file, mediaProgressLocal, context, hostConvAlias, messageAlias, binaryUrl, activity, downloadingTextLocal, downloadProgressLocal, this, convertView, message, readAliases);

		playClickListener.setRead(isRead);
		
		playButtonLocal.setOnClickListener(playClickListener);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}


	/**
	 * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
	 * The view is made visible before pictureCache.loadImage is called with the URL.
	 */
	private void loadImage(final String url,final ImageView imageView) {

		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	imageView.setVisibility(View.VISIBLE);
                pictureCache.loadImage(url, imageView);
            }
        });
	}
	
	/**
	 * Replaces the adapter's items with every message MessageStore returns, in that order, and
	 * runs the store query on the calling thread. clear and each add go through ArrayAdapter,
	 * which notifies the list after each change while notify-on-change is on.
	 */
	public final void reloadMessages() {
		MessageStore ms = new MessageStore(context);
		List<Message> list = ms.getMessages();
		Log
				.d(TAG, "Got " + list.size() + " messages");
		this.clear();
		for (Message m: list) {
			this.add(m);
		}
	}

	@Override
	public int getItemViewType(int position) {
		Message message = getItem(position);
		String messageUserAlias = message.getMessageUserAlias(); 

		if (messageUserAlias == null) {
			messageUserAlias = ""; 
		}

		if (currentAlias == null) {
			Log.d(TAG, "**** Refreshing currentAlias itemViewType before: "+currentAlias);
			currentAlias = KonotorPrefs.getUserId(context);
			Log.d(TAG, "**** Refreshing currentAlias itemViewType after: "+currentAlias);
		}
		
		if (messageUserAlias != null && messageUserAlias.equals("support")) {
			Log.d(TAG, "Right align at position "+position+" "+currentAlias+" "+messageUserAlias);
			return viewTypeRight;
		}
		else if (currentAlias != null &&
				! (currentAlias.equals(messageUserAlias) || messageUserAlias.equals("temp")) ) {
			Log.d(TAG, "Right align at position "+position+" "+currentAlias+" "+messageUserAlias);
			return viewTypeRight;
		}
		else {
			Log.d(TAG, "Left align at position "+position+" "+currentAlias+" "+messageUserAlias);
			return viewTypeLeft;
		}
	}
}
