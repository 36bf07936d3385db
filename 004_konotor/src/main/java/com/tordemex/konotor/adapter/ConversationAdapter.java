/*
 * Binds a list of chat messages to conversation rows, choosing one of two row layouts by whether
 * the message's user alias differs from the stored user id. Each row's child views are found once
 * and kept in a ViewHolder set as the row's tag, so a recycled row is rebound without new lookups.
 * getView sets the sender label, upload icon, optional link button and a body that depends on the
 * message type, then attaches an AudioPlayClickListener that shares the readAliases map. Picture
 * bodies are loaded through a shared ImageLoader on the UI thread. reloadMessages replaces the
 * adapter's contents with the messages held in MessageStore.
 */
package com.tordemex.konotor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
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

import com.tordemex.konotor.KonotorPhotoViewActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.asynctask.image.ImageLoader;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.input.AudioPlayClickListener;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The two view types are 0 (leftViewType) and 1 (rightViewType), which must match the count
 * returned by getViewTypeCount so that ArrayAdapter only hands back a recycled row built from the
 * same layout.
 */
public class ConversationAdapter extends ArrayAdapter<Message> {
	public final static String LOG_TAG = ConversationAdapter.class.getName();
	
	private ImageLoader profileImageLoader;
	private ImageLoader pictureImageLoader;

	private Activity activity = null;
	private Context context = null;
	/**
	 * Keyed by message alias; any key found here makes getView treat that message as read,
	 * whatever its stored flag says.
	 */
	private Map<String, String> readAliases = new HashMap<String, String>();

	private String currentAlias = null;
	
	private Drawable uploadIcon = null;
	private Drawable tickIcon = null;

	private int leftViewType = 0;
	private int rightViewType = 1;

	private ConversationAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * Must stay equal to the number of distinct values getItemViewType can return, which is 0 and
	 * 1.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Both image loaders are built on the application context and share a single cache config
	 * named "k_cache" whose memory cache is set to 0.1 of the available share; they differ only in
	 * the size argument and the placeholder drawable.
	 */
	public ConversationAdapter(Context context, int textViewResourceId, List<Message> objects, Activity act) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.activity = act;
		
		this.currentAlias = KonotorPrefs.getUserId(context);
		
		Context ctx = context.getApplicationContext();

		// Profile pics loader
		ImageCache.ImageCacheParams cacheConfig = new ImageCache.ImageCacheParams(ctx, "k_cache");
		cacheConfig.setMemCacheSizePercent(ctx, 0.1f);
		profileImageLoader = new ImageLoader(ctx, 256);
		profileImageLoader.setLoadingImage(R.drawable.placeholder_profile);
		profileImageLoader.setImageCache(cacheConfig);

		// Users' uploaded pics loader
		pictureImageLoader = new ImageLoader(ctx, 300);
		pictureImageLoader.setImageCache(cacheConfig);
		pictureImageLoader.setLoadingImage(R.drawable.content_picture);
		
		final Resources res = context.getResources();
		
		tickIcon = res.getDrawable(R.drawable.tick);
		uploadIcon = res.getDrawable(R.drawable.upload);
	}

	/**
	 * The whole bind runs inside one try block, so any exception is printed and whatever row holds
	 * at that point is returned: the recycled view, a partly bound new row, or null if inflation
	 * had not yet happened.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		try {
			Message message = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			ViewHolder holder = null;

			final String messageAlias = message.getAlias();
			String message_base_url = message.getBinaryUrl();
			String messageUserAlias = message.getMessageUserAlias();
			MediaProgressBar player_bar = null;

			int messageType = message.getMessageType();
			int uploadState = message.getUploadState();

			ImageView play_bt = null;
			TextView msg_label_tv = null;

			String dur = CommonUtils
					.formatDuration(message.getDurationInSecs());
			long timestamp = message.getCreatedMillis();

			boolean message_read = message.isRead();

			TextView downloading_tv = null;
			ProgressBar downloading_pb = null;
			
			String hostConversationAlias = message.getHostConversationAlias();

			// An alias in readAliases overrides the stored read flag for this row. The same map is
			// handed to each AudioPlayClickListener.
			if (readAliases.containsKey(messageAlias))
				message_read = true;

			TextView user_m_name = null;
			TextView message_m_duration = null;
			TextView message_m_time = null;
			ImageView userContactImage = null;
			
			RelativeLayout photo_rel_container = null, 
					sticker_rel_container = null;
			
			ImageView upload_status = null;
			ImageView photo_imageview = null;
			
			TextView message_link = null;

			// A new row is inflated with the layout for its view type and its children are looked
			// up once; on reuse, the same references are read back from the tag instead.
			if (row == null) {
				holder = new ViewHolder();

				int itemViewType = this.getItemViewType(position);

				if (itemViewType == leftViewType) {
					row = mInflater.inflate(R.layout.conv_child_row, parent, false);
				} else if (itemViewType == rightViewType) {
					row = mInflater.inflate(R.layout.conv_child_row_right, parent, false);
				} else {
					row = mInflater.inflate(R.layout.conv_child_row, parent, false);
				}
				
				play_bt = (ImageView) row.findViewById(R.id.message_play_bt);
				msg_label_tv = (TextView) row.findViewById(R.id.messageText);
				player_bar = (MediaProgressBar) row.findViewById(R.id.message_play_progress);
				player_bar.playButton = play_bt;
				player_bar.activity = this.activity;
				userContactImage = (ImageView) row.findViewById(R.id.contactimage);

				downloading_tv = (TextView) row.findViewById(R.id.downloading_your_message);
				downloading_pb = (ProgressBar) row.findViewById(R.id.download_progress);

				user_m_name = (TextView) row.findViewById(R.id.user_m_name);
				message_m_duration = (TextView) row.findViewById(R.id.message_m_duration);
				message_m_time = (TextView) row.findViewById(R.id.message_m_time);
				
				photo_rel_container = (RelativeLayout) row.findViewById(R.id.photo_rel_container);
				sticker_rel_container = (RelativeLayout) row.findViewById(R.id.sticker_rel_container);
				
				upload_status = (ImageView) row.findViewById(R.id.upload_status);
				photo_imageview = (ImageView) row.findViewById(R.id.photo_imageview);
				message_link = (TextView) row.findViewById(R.id.message_link);
				
				holder.userContactImage = userContactImage;
				holder.play_bt = play_bt;
				holder.msg_label_tv = msg_label_tv;
				holder.player_bar = player_bar;

				holder.downloading_tv = downloading_tv;
				holder.downloading_pb = downloading_pb;

				holder.user_m_name = user_m_name;
				holder.message_m_duration = message_m_duration;
				holder.message_m_time = message_m_time;
				
				holder.photo_rel_container = photo_rel_container;
				holder.sticker_rel_container = sticker_rel_container;
				
				holder.upload_status = upload_status;
				holder.photo_imageview = photo_imageview;
				holder.message_link = message_link;
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();

				userContactImage = holder.userContactImage;
				play_bt = holder.play_bt;
				msg_label_tv = holder.msg_label_tv;
				player_bar = holder.player_bar;
				upload_status = holder.upload_status;

				
				// The progress bar's play button and activity are set again on every bind, so a
				// recycled bar always points at this row's button and this adapter's activity.
				player_bar.playButton = play_bt;
				player_bar.activity = this.activity;

				downloading_tv = holder.downloading_tv;
				downloading_pb = holder.downloading_pb;

				user_m_name = holder.user_m_name;
				message_m_duration = holder.message_m_duration;
				message_m_time = holder.message_m_time;
				
				photo_rel_container = holder.photo_rel_container;
				sticker_rel_container = holder.sticker_rel_container;
				
				photo_imageview = holder.photo_imageview;
				message_link = holder.message_link;
			}

			// Only the message whose alias matches the globally playing alias animates; every
			// other row must stop its bar explicitly, because a recycled row may still be
			// animating from the message it showed before.
			if(messageAlias.equals(KonotorPrefs.playingMessageAlias)) {
				// Animate ProgressBar
				player_bar.setThumbOffset(1);
				player_bar.animateProgressBar();
			} else {
				player_bar.stopProgressBar();
				player_bar.setThumbOffset(9999);
			}

			String supportName = KonotorPrefs.getSupportName(context);
			
			// The same lazy reload happens in getItemViewType, so whichever method runs first
			// fills in currentAlias for both.
			if (currentAlias == null) {
				// user alias was not initialized for some reason
				currentAlias = KonotorPrefs.getUserId(context);
			}

			// A null user alias, the current user's id, or "temp" all count as the user's own
			// message. For any other alias, if the support name is null, the name view keeps
			// whatever text the recycled row had, and the contact image is replaced by the app
			// icon only when getAppIconAsSupport returns false.
			if (messageUserAlias != null && !messageUserAlias.equals(currentAlias) && !messageUserAlias.equals("temp")) {
				// Support
				if (supportName != null) {
					user_m_name.setText(supportName);
				}
				upload_status.setVisibility(View.GONE);
				
				if(!KonotorPrefs.getAppIconAsSupport(this.getContext())){
					userContactImage.setImageDrawable(this.getContext().getPackageManager().getApplicationIcon(this.getContext().getPackageName()));
				}
			} else {
				// Myself
				upload_status.setVisibility(View.VISIBLE);
				user_m_name.setText("You");
			}
			
			// States other than 0 and 1 leave the icon unchanged, so a recycled row keeps the
			// drawable set for its previous message.
			if(uploadState == 1) {
				// Show tick icon
				upload_status.setImageDrawable(tickIcon);
			} else if (uploadState == 0){
				// Show upload icon
				upload_status.setImageDrawable(uploadIcon);
			}

			// The file for the message's audio is located by host conversation and message alias
			// and is handed to the click listener built at the end of the bind.
			KonotorFileStore fileStore = new KonotorFileStore(this.context, hostConversationAlias);
			File messageFile = fileStore.getFile(messageAlias);

			// Type 1 is text, 2 audio, 3 and 5 picture, and 4 HTML; any other value falls through
			// to the final else branch, which shows text or an upgrade prompt.
			boolean textMessage = (messageType == 1);
			boolean audioMessage = (messageType == 2);
			boolean isPicture = (messageType == 3 || messageType == 5);
			boolean isHtml = (messageType == 4);
			
			
			boolean hasMessageActionUrl = message.getMessageActionUrl() != null; 

			// Disable non-text fields
			photo_rel_container.setVisibility(View.GONE);
			sticker_rel_container.setVisibility(View.GONE);
			
			if(message_link != null) {
				message_link.setVisibility(View.GONE);
			}
			
			
			// Handle link
			if(hasMessageActionUrl) {
				// Show link CTA
				try {
					// The URL is parsed before the button is made visible, so if parsing throws,
					// the link stays hidden. If the label is null or empty, the button keeps its
					// existing text.
					Uri.parse(message.getMessageActionUrl());
					
					message_link.setVisibility(View.VISIBLE);
					
					String linkTitle = message.getMessageActionLabel();
					if(linkTitle != null && !linkTitle.isEmpty()) {
						message_link.setText(linkTitle);
					}
					
					// The URL is parsed again at click time, and the view intent is started from
					// the adapter's context; an exception while starting it is swallowed, so an
					// unhandled link does nothing.
					message_link.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Uri uriUrl = null;
							try {
								uriUrl = Uri.parse(message.getMessageActionUrl());
								
								if(uriUrl == null) {
									return;
								}
								
								Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
								context.startActivity(launchBrowser);
							} catch (Exception e) {
								// The link could not be opened
							}
												
						}
					});
					
					
				} catch (Exception e) {
					// The link could not be set up
				}
			}
			// Audio and picture messages leave this block early and skip the shared text setup at its end
			messageBody: {
			
			if (textMessage) {
				// Toggle between Message TextView and Audio stuff
				msg_label_tv.setVisibility(View.VISIBLE);
				play_bt.setVisibility(View.GONE);
				player_bar.setVisibility(View.GONE);

				message_m_time.setVisibility(View.VISIBLE);
				message_m_duration.setVisibility(View.GONE);

				String text = message.getText();
				
				activity.registerForContextMenu(msg_label_tv);
				msg_label_tv.setText(text);
				
				// Standard links are found first, and then the optional pattern from preferences
				// is applied with its scheme prefixed to each match to form the link target. This
				// step runs only when both the regex and the scheme are set.
				Linkify.addLinks(msg_label_tv, Linkify.ALL);
				msg_label_tv.setMovementMethod(LinkMovementMethod.getInstance());
				
				String konotorFeedLinkRegExp = KonotorPrefs.getLinkRegex(this.context);
				String konotorFeedLinkScheme = KonotorPrefs.getLinkScheme(this.context);
				
				if(konotorFeedLinkRegExp != null && konotorFeedLinkScheme != null) {
					Linkify.addLinks(msg_label_tv, Pattern.compile(konotorFeedLinkRegExp), konotorFeedLinkScheme);
				}
				
				
				msg_label_tv.setVisibility(View.VISIBLE);
				play_bt.setVisibility(View.GONE);
				player_bar.setVisibility(View.GONE);
			} else if(isHtml) {
				// Toggle between Message TextView and Audio stuff
				msg_label_tv.setVisibility(View.VISIBLE);
				play_bt.setVisibility(View.GONE);
				player_bar.setVisibility(View.GONE);

				message_m_time.setVisibility(View.VISIBLE);
				message_m_duration.setVisibility(View.GONE);

				String text = message.getText();
				
				activity.registerForContextMenu(msg_label_tv);

				
				// Html.fromHtml turns the markup into spans, and the shared tail after this chain
				// then sets LinkMovementMethod so that any anchor in the HTML can be tapped.
				Spanned html = Html.fromHtml(text);
				msg_label_tv.setText(html);
			} else if (audioMessage) {
				// Toggle between Message TextView and Audio stuff
				msg_label_tv.setVisibility(View.GONE);
				play_bt.setVisibility(View.VISIBLE);

				player_bar.setVisibility(View.VISIBLE);

				message_m_time.setVisibility(View.VISIBLE);

				message_m_duration.setVisibility(View.VISIBLE);
				message_m_duration.setText(dur);
				// Leaving the block here matters: the shared tail below would hide the play button
				// and progress bar that this branch just showed.
				break messageBody;
			} else if (isPicture) {
				message_m_time.setVisibility(View.VISIBLE);
				
				String text = message.getText();
				long marketingId = message.getMarketingId();
				// Only marketing pics show their text body
				if(marketingId<=0 || text==null){
					msg_label_tv.setVisibility(View.GONE);	
					
				} else {
					
					activity.registerForContextMenu(msg_label_tv);
					msg_label_tv.setText(text);
					Linkify.addLinks(msg_label_tv, Linkify.ALL);
					
					msg_label_tv.setMovementMethod(LinkMovementMethod.getInstance());
					String konotorFeedLinkRegExp = KonotorPrefs.getLinkRegex(this.context);
					String konotorFeedLinkScheme = KonotorPrefs.getLinkScheme(this.context);
					
					if(konotorFeedLinkRegExp != null && konotorFeedLinkScheme != null) {
						Linkify.addLinks(msg_label_tv, Pattern.compile(konotorFeedLinkRegExp), konotorFeedLinkScheme);
					}
					
					msg_label_tv.setVisibility(View.VISIBLE);
				}
				
				play_bt.setVisibility(View.GONE);
				player_bar.setVisibility(View.GONE);

				
				message_m_duration.setVisibility(View.GONE);
				
				// Handle pic
				photo_rel_container.setVisibility(View.VISIBLE);
				
				// Spaces become %20 before loading; for example, "a b.jpg" becomes "a%20b.jpg".
				// The thumbnail is used when its height, width and URL are all set. For example, a
				// thumbnail of 0x0 with a picture of 800x600 loads picUrl. If neither qualifies,
				// the photo is hidden and the text is shown.
				final String picUrl = message.getPicUrl() == null ? null : message.getPicUrl().replace(" ", "%20");
				final int picHeight = message.getPicHeight();
				final int picWidth = message.getPicWidth();
				
				final String thumbUrl = message.getPicThumbUrl() == null ? null : message.getPicThumbUrl().replace(" ", "%20");
				final int thumbHeight = message.getPicThumbHeight();
				final int thumbWidth = message.getPicThumbWidth();
				
				
				// Try loading the thumbnail first
				if(thumbHeight!=0 && thumbWidth!=0 && thumbUrl!=null && !thumbUrl.trim().isEmpty()) {
					// Valid URL and valid dimensions
					this.loadImage(thumbUrl, photo_imageview);
				} else if(picHeight!=0 && picWidth!=0 && picUrl!=null && !picUrl.trim().isEmpty()) {
					// Fallback to original URL and dimensions
					this.loadImage(picUrl, photo_imageview);
				} else {
					// Since we have no valid URL and dimensions, hide photo placeholder
					photo_rel_container.setVisibility(View.GONE);
					
					// Now message text view is fallback
					msg_label_tv.setVisibility(View.VISIBLE);
					msg_label_tv.setText(message.getText());
				}
				
				
				// The viewer receives the full picture URL under "kon_m" when it is non-blank,
				// otherwise the thumbnail URL. Both are captured as final locals, so the listener
				// keeps the values from this bind.
				photo_imageview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, KonotorPhotoViewActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						if(picUrl != null && !picUrl.trim().isEmpty()) {
							i.putExtra("kon_m", picUrl);
						} else {
							i.putExtra("kon_m", thumbUrl);
						}
						
						activity.startActivity(i);
					}
				});
				// This exit skips the shared tail, which would force the text view visible even
				// when the message has no marketing text.
				break messageBody;

			} else {
				msg_label_tv.setVisibility(View.VISIBLE);
				play_bt.setVisibility(View.GONE);
				player_bar.setVisibility(View.GONE);
	
				message_m_time.setVisibility(View.VISIBLE);
				message_m_duration.setVisibility(View.GONE);
	
				String text = message.getText();
				
				// When a null or empty text reaches this branch, a fixed prompt is shown instead
				// of a blank bubble.
				if(text == null || text.isEmpty()) {
					text = "Message cannot be displayed. Please upgrade your app to view this message";
				}
				
				activity.registerForContextMenu(msg_label_tv);
				msg_label_tv.setText(text);

				Linkify.addLinks(msg_label_tv, Linkify.ALL);
				String konotorFeedLinkRegExp = KonotorPrefs.getLinkRegex(this.context);
				String konotorFeedLinkScheme = KonotorPrefs.getLinkScheme(this.context);
				
				if(konotorFeedLinkRegExp != null && konotorFeedLinkScheme != null) {
					Linkify.addLinks(msg_label_tv, Pattern.compile(konotorFeedLinkRegExp), konotorFeedLinkScheme);
				}
				
				
			}
			
			// Text, HTML and unknown-type bodies all pass through here; this is where the HTML
			// branch and the unknown-type branch get clickable links.
			msg_label_tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			msg_label_tv.setVisibility(View.VISIBLE);
			play_bt.setVisibility(View.GONE);
			player_bar.setVisibility(View.GONE);

			}


			// A timestamp of 100 or less, such as an unset 0, hides the time view instead of
			// formatting a near-epoch time.
			if (timestamp > 100) {
				String m_time = CommonUtils.formatTime(timestamp);
				message_m_time.setText(m_time);
				message_m_time.setVisibility(View.VISIBLE);
			} else {
				message_m_time.setVisibility(View.GONE);
			}
	
			// Every row gets the same read background, whatever the message's read flag.
			row.setBackgroundResource(R.color.message_read);


			// A fresh listener is built on each bind with this row's file, views and message, plus
			// the shared readAliases map. It is attached to the play button for every message
			// type, not only audio.
			AudioPlayClickListener mediaDownloader = new AudioPlayClickListener(messageFile, player_bar, context, hostConversationAlias,
					messageAlias, message_base_url, activity, downloading_tv, downloading_pb, this, row, message, readAliases);

			mediaDownloader.setRead(message_read);

			play_bt.setOnClickListener(mediaDownloader);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;
	}
	
	/**
	 * Holds the child views found once when a row is inflated. getView stores it with setTag and
	 * reads it back with getTag when the row is reused.
	 */
	final class ViewHolder {

		public ImageView play_bt = null;
		public TextView msg_label_tv = null;

		public TextView user_m_name = null;
		public TextView message_m_duration = null;
		public TextView message_m_time = null;
		public MediaProgressBar player_bar = null;
		public ImageView userContactImage = null;
		public ImageView photo_imageview = null;
		
		public RelativeLayout photo_rel_container = null, 
				sticker_rel_container = null;
		
		public ImageView upload_status = null;
		
		public TextView downloading_tv;
		public ProgressBar downloading_pb;
		
		public TextView message_link;
		
		private ConversationAdapter adapter = null;
		
		private ImageButton primaryButton = null;
		private ImageButton secondaryButton = null;
		
	}

	// Loads the image on the UI thread
	private void loadImage(final String url, final ImageView imageView) {
		// The view is made visible before loading so that the loader's placeholder shows;
		// runOnUiThread runs the block immediately when it is already called on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				imageView.setVisibility(View.VISIBLE);
				pictureImageLoader.loadImage(url, imageView);
			}
		});
	}
	
	/**
	 * All stored messages are read and reversed when the reverse-order preference is set, then
	 * they replace the adapter's contents. Each add goes through ArrayAdapter, which by default
	 * notifies observers of the change.
	 */
	public final void reloadMessages() {
		final Context obj = this.context;
		MessageStore messageStore = new MessageStore(obj);
		List<Message> messages = messageStore.getMessages();
		if (KonotorPrefs.isReverseOrder(obj)) java.util.Collections.reverse(messages);

		this.clear();
		
		for (Message msg : messages) {
			this.add(msg);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null user alias is turned into "" here, so unlike in getView, it counts as different
		// from the current user and picks the right layout.
		Message message = getItem(position);
		
		String messageAlias = message.getMessageUserAlias();
		if (messageAlias == null) {
			messageAlias = "";
		}
		
		if (currentAlias == null) {
			// user alias was not initialized for some reason
			currentAlias = KonotorPrefs.getUserId(context);
		}

		// "support" always picks the right layout. Any other alias that differs from a non-null
		// current user id and is not "temp" also picks it. For example, with currentAlias "u1",
		// the alias "u1" gives 0 and "x" gives 1; if currentAlias is still null, every alias
		// except "support" gives 0.
		if(messageAlias != null && messageAlias.equals("support")) {
			return rightViewType;
		} else if (currentAlias != null && !currentAlias.equals(messageAlias) && !messageAlias.equals("temp")) {
			return rightViewType;
		}
		return leftViewType;
	}
	
}
