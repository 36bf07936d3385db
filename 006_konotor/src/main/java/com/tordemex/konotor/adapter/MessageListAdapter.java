/*
 * Binds stored Message objects to chat rows in a list, choosing one of two row layouts by sender
 * and showing either linked text or an audio player with its duration. getItemViewType picks the
 * layout. getView inflates a row or reuses one through its ViewHolder tag, then sets the sender
 * name, upload icon, timestamp and play-button listener. The readAliases map is handed to every
 * AudioPlayClickListener so read state set during playback survives rebinding, and reloadMessages
 * refills the adapter from MessageStore.
 */
package com.tordemex.konotor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.image.ImageLoader;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.input.AudioPlayClickListener;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageListAdapter extends ArrayAdapter<Message> {
	private static String TAG = MessageListAdapter.class.getName();

	private Context context;
	private Activity activity;

	/**
	 * Shared with every AudioPlayClickListener. A key present here marks that message alias as read,
	 * even when the Message object says otherwise.
	 */
	private Map<String, String> readAliases = new HashMap<String, String>();

	private ImageLoader imageLoader;
	/**
	 * The signed-in user's ID. It is read in the constructor and read again in getView and
	 * getItemViewType while it is still null, so a login after construction is picked up.
	 */
	private String currentAlias = null;

	/**
	 * Both icons are loaded once in the constructor and shared by every row's upload-status image.
	 */
	private Drawable uploadIcon = null;
	private Drawable tickIcon = null;
	/**
	 * View type values must lie from 0 to getViewTypeCount()-1, because ListView uses them to
	 * index its recycled views.
	 */
	private int viewTypeLeft = 0;
	private int viewTypeRight = 1;

	/**
	 * Caches a row's child views on the row through setTag, so a reused row skips findViewById.
	 */
	final class ViewHolder {
		public ImageView playButton = null;
		public TextView messageText = null;
		public TextView userName = null;
		public TextView durationText = null;
		public TextView timeText = null;
		public MediaProgressBar progressBar = null;
		public ImageView contactImage = null;
		public RelativeLayout photoContainer = null;
		public RelativeLayout stickerContainer = null;
		public ImageView uploadStatus = null;
		private ImageButton shareButton;
		private ImageButton deleteButton;
		public TextView downloadingText;
		public ProgressBar downloadProgress;
		private MessageListAdapter owner;
	}

	private MessageListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public MessageListAdapter(Context context, int textViewResourceId,
			List<Message> objects, Activity activity) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.activity = activity;
		currentAlias = KonotorPrefs.getUserId(context);
		
		Context appContext = context.getApplicationContext();
		// The cache is named k_cache and may use 0.1f, that is 10%, of the app's memory; the
		// loader shows the profile placeholder while an image loads.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(appContext,"k_cache");
		cacheParams.setMemCacheSizePercent(appContext, 0.1f);
		imageLoader = new ImageLoader(appContext,256);
		imageLoader.setLoadingImage(R.drawable.placeholder_profile);
		imageLoader.setImageCache(cacheParams);
		
		
		Resources res = context.getResources();
		tickIcon = res.getDrawable(R.drawable.tick);
		uploadIcon = res.getDrawable(R.drawable.upload);
		
	}
	
	
	@Override
	public int getViewTypeCount() {
		// Must match the two layouts chosen in getView, so that ListView only hands back a
		// convertView of the same type.
		return 2;
	}
	
	/**
	 * If anything throws, the stack trace is printed and convertView is returned as it stands, so
	 * a row can come back partly bound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Message message = getItem(position);
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String messageAlias = message.getAlias();
			String fullmessageURL = message.getBinaryUrl();
			String messageUserAlias = message.getMessageUserAlias();
			int messageType = message.getMessageType();
			int uploadState = message.getUploadState();
			String durationText = CommonUtils.formatDuration(message.getDurationInSecs());
			long createdMillis = message.getCreatedMillis();
			boolean read = message.isRead();

			String hostConversationAlias = message.getHostConversationAlias();

			// Refresh read status based on reading alias map
			if (readAliases.containsKey(messageAlias) == true) {
				read = true;
			}

			// The Views to hold the state
			ImageView playButton = null;
			TextView messageText = null;
			TextView userNameText = null;
			TextView durationTextField = null;
			TextView timeTextField = null;
			MediaProgressBar progressBar = null;
			ImageView contactImage = null;
			RelativeLayout photoContainer = null;
			RelativeLayout stickerContainer = null;
			ImageView uploadStatus = null;
			TextView downloadingText = null;
			ProgressBar downloadProgress = null;

			// A row is inflated only when ListView has nothing to recycle. Because recycling is
			// done per view type, a reused row already has the matching left or right layout.
			if (convertView == null) {

				ViewHolder viewHolder = new ViewHolder();


				int itemViewType = getItemViewType(position);
				if(itemViewType==viewTypeLeft){
					convertView = vi.inflate(
							R.layout.conv_child_row, parent, false);
				}else if(itemViewType==viewTypeRight){
					convertView = vi.inflate(
							R.layout.conv_child_row_right, parent, false);
				}else{
					convertView = vi.inflate(
							R.layout.conv_child_row, parent, false);	
				}

				playButton = (ImageView) convertView
						.findViewById(R.id.message_play_bt);
				messageText = (TextView) convertView
						.findViewById(R.id.messageText);
				progressBar = (MediaProgressBar) convertView
						.findViewById(R.id.message_play_progress);
				
				// The progress bar needs its play button and the activity. These are set again on
				// reuse because the same views get bound to different messages.
				progressBar.playButton = playButton;
				progressBar.activity = activity;
				
				contactImage = (ImageView) convertView
						.findViewById(R.id.contactimage);
				downloadingText = (TextView) convertView
						.findViewById(R.id.downloading_your_message);
				downloadProgress = (ProgressBar) convertView
						.findViewById(R.id.download_progress);
				userNameText = (TextView) convertView
						.findViewById(R.id.user_m_name);
				durationTextField = (TextView) convertView
						.findViewById(R.id.message_m_duration);
				timeTextField = (TextView) convertView
						.findViewById(R.id.message_m_time);
				photoContainer = (RelativeLayout) convertView
						.findViewById(R.id.photo_rel_container);
				stickerContainer = (RelativeLayout) convertView
						.findViewById(R.id.sticker_rel_container);
				
				uploadStatus = (ImageView) convertView
						.findViewById(R.id.upload_status);

				viewHolder.contactImage = contactImage;
				viewHolder.playButton = playButton;
				viewHolder.progressBar = progressBar;
				viewHolder.messageText = messageText;
				viewHolder.downloadingText = downloadingText;
				viewHolder.downloadProgress = downloadProgress;
				viewHolder.userName = userNameText;
				viewHolder.durationText = durationTextField;
				viewHolder.timeText = timeTextField;
				viewHolder.photoContainer = photoContainer;
				viewHolder.stickerContainer = stickerContainer;
				viewHolder.uploadStatus = uploadStatus;
				convertView.setTag(viewHolder);
				
			} else {

				ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				contactImage = viewHolder.contactImage;
				playButton = viewHolder.playButton;
				messageText = viewHolder.messageText;
				progressBar = viewHolder.progressBar;
				uploadStatus = viewHolder.uploadStatus;
				
				progressBar.playButton = playButton;
				progressBar.activity = activity;
				
				downloadingText = viewHolder.downloadingText;
				downloadProgress = viewHolder.downloadProgress;
				userNameText = viewHolder.userName;
				durationTextField = viewHolder.durationText;
				timeTextField = viewHolder.timeText;
				photoContainer = viewHolder.photoContainer;
				stickerContainer = viewHolder.stickerContainer;

			}


			// Only the message whose alias equals the globally playing alias animates. Every other
			// row stops its bar, which matters for a recycled row that last showed the playing
			// message.
			if (messageAlias.equals(KonotorPrefs.playingMessageAlias)) {
				progressBar.setThumbOffset(1);

				progressBar.animateProgressBar();
			} else {
				progressBar.stopProgressBar();
				progressBar.setThumbOffset(9999);

			}


			// See who sent the message.
			String supportName = KonotorPrefs.getSupportName(context);

			if(currentAlias==null){
				currentAlias = KonotorPrefs.getUserId(context);
			}
			// A null sender, the current user's ID and the placeholder "temp" all count as sent
			// from here, so only those rows show the upload status and the name You. For example,
			// with current ID u1 a message from u1 shows You, and one from x shows the support
			// name.
			if (messageUserAlias == null
					|| (messageUserAlias.equals(currentAlias) || messageUserAlias
							.equals("temp"))) {
				// The currently logged in user sent this message
				uploadStatus.setVisibility(View.VISIBLE);
				userNameText.setText("You");
			} else {
				// Someone else sent this message. Set their name
				if (supportName != null) {
					userNameText.setText(supportName);
				}
				uploadStatus.setVisibility(View.GONE);
			}
			
			// An uploaded message gets the tick and one still uploading gets the upload icon; any
			// other state leaves the image untouched.
			if(uploadState==Message.UPLOAD_STATE_UPLOADED){
				uploadStatus.setImageDrawable(tickIcon);
			}else if(uploadState==Message.UPLOAD_STATE_UPLOADING){
				uploadStatus.setImageDrawable(uploadIcon);
			}
			
			// Locate the audio clip file for this message
			File audioClipFile = new KonotorFileStore(context,
					hostConversationAlias).getFile(messageAlias);

			boolean isText = false;
			boolean isAudio = false;

			/* Determine if it is audio or text */
			if (messageType == Message.MESSAGE_TYPE_TEXT) {
				isText = true;
			}

			if (messageType == Message.MESSAGE_TYPE_VOICE) {
				isAudio = true;
			}

			fullmessageURL = message.getBinaryUrl();
			// Photo and sticker containers are hidden on every row, which clears any visibility a
			// recycled row carried.
			photoContainer.setVisibility(View.GONE);
			stickerContainer.setVisibility(View.GONE);

			if (isText) {

				messageText.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				timeTextField.setVisibility(View.VISIBLE);
				durationTextField.setVisibility(View.GONE);

				// Get the data from db and show here
				String text = message.getText();
				
				// Registering the text view lets the activity's context menu act on this message
				// text.
				activity.registerForContextMenu(messageText);
				
				messageText.setText(text);
				
				// Standard links are added first, then a custom pattern mapped to the link scheme
				// from prefs when both are set. LinkMovementMethod is what makes those spans
				// respond to taps.
				Linkify.addLinks(messageText, Linkify.ALL);
				
				String linkRegex = KonotorPrefs.getLinkRegex(context);
				String linkURL = KonotorPrefs.getLinkScheme(context);
				
				if(linkRegex!=null && linkURL!=null){
					Linkify.addLinks(messageText, Pattern.compile(linkRegex), linkURL);

				}

				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				

				
				
				messageText.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if (isAudio) {
				messageText.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				
				timeTextField.setVisibility(View.VISIBLE);
				durationTextField.setVisibility(View.VISIBLE);
				durationTextField.setText(durationText);				
			} else {
				
				// Get the data from db and show here
				messageText.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				timeTextField.setVisibility(View.VISIBLE);
				durationTextField.setVisibility(View.GONE);
				
				
				
				
				String upgradeNotice = "Message cannot be displayed. Please upgrade your app to view this message";
				String text =message.getText();
				if (text == null || text.isEmpty())
					text = upgradeNotice;
				activity.registerForContextMenu(messageText);

				messageText.setText(text);
				Linkify.addLinks(messageText, Linkify.ALL);
				
				String linkRegex = KonotorPrefs.getLinkRegex(context);
				String linkURL = KonotorPrefs.getLinkScheme(context);
				
				if(linkRegex!=null && linkURL!=null){
					Linkify.addLinks(messageText, Pattern.compile(linkRegex), linkURL);

				}
				
				messageText.setMovementMethod(LinkMovementMethod.getInstance());

				messageText.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

			// Timestamps of 100 ms or less count as missing; for example, createdMillis 0 hides
			// the time. INVISIBLE rather than GONE keeps the field's space in the layout.
			if(createdMillis>100){
				timeTextField.setText(CommonUtils.formatTime(createdMillis));
				timeTextField.setVisibility(View.VISIBLE);
			}else{
				timeTextField.setVisibility(View.INVISIBLE);
			}
			
			// Every row is reset to the read background, whatever its read flag.
			convertView.setBackgroundResource(R.color.message_read);

			// Set up the click listener
			AudioPlayClickListener audioClickListener = new AudioPlayClickListener(
					audioClipFile, progressBar, context,
					hostConversationAlias, messageAlias, fullmessageURL,
					activity, downloadingText, downloadProgress, this,
					convertView, message, readAliases);

			// Set read status based on current read alias value
			audioClickListener.setRead(read);
			playButton.setOnClickListener(audioClickListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Replaces the list contents with every message from the store. ArrayAdapter.clear and add
	 * each notify observers unless notify-on-change has been turned off.
	 */
	public final void reloadMessages() {
		MessageStore store = new MessageStore(context);
		List<Message> messagesAll = store.getMessages();
		clear();
		for (Message m : messagesAll) {
			add(m);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Rules in order: support goes right; otherwise a row goes right when currentAlias is
		// known, differs from the sender and the sender isn't temp; everything else goes left.
		// With currentAlias u1, sender u1 or temp gives left and sender x gives right. A null
		// sender becomes empty and so goes right once currentAlias is set, and while currentAlias
		// stays null only support rows go right.
		Message message = getItem(position);
		String messageUserAlias = message.getMessageUserAlias();
		if (messageUserAlias == null)
			messageUserAlias = "";

		if(currentAlias==null){
			currentAlias = KonotorPrefs.getUserId(context);

		}
		
		
		if(messageUserAlias!=null && messageUserAlias.equals("support")){
			return viewTypeRight;
		}else{
			if(currentAlias!=null && !(currentAlias.equals(messageUserAlias))&& !messageUserAlias.equals("temp")){
				return viewTypeRight;
			}else{
				return viewTypeLeft;
			}	
		}
		
	}
}
