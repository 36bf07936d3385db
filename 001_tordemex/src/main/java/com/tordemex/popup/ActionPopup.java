/*
 * Builds a popup menu of action items, laid out in a horizontal or vertical strip, and shows it
 * next to an anchor view with an arrow pointing at it. addActionItem inflates one view per item
 * into the tracks container, and each view's click handler reports the item's action id to the
 * listener, then dismisses the popup unless that item is sticky. show measures the content, picks
 * an x that keeps the popup on screen, and puts the popup on whichever side of the anchor has more
 * room, capping the scroller height when it does not fit. It then places and shows the matching
 * arrow and picks an animation style from the mode before showing the window. The items list and
 * the views in tracks must stay in step, since clicks look items up by the index they had when
 * added.
 */
package com.tordemex.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;

import java.util.ArrayList;
import java.util.List;

public final class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener{
    /**
     * Root view inflated from the popup layout; the tracks container, both arrows and the scroller
     * are looked up inside it.
     */
    private View contentView;
    private LayoutInflater inflater;
    private ViewGroup tracks;
    private List<ActionItem> items = new ArrayList<ActionItem>();
    /**
     * Set to true only when an item click dismisses the popup, and reset by each show, so
     * onDismiss can tell click dismissals from others.
     */
    private boolean dismissed;
    private OnActionSelectedListener itemClickListener;
    private DismissListener dismissListener;
    /**
     * itemCount counts items and gives each click handler its index into items. trackIndex counts
     * child views in tracks, separators included. With three horizontal items, the items sit at 1,
     * 3 and 5 with separators at 2 and 4, giving trackIndex 5 and itemCount 3.
     */
    private int   itemCount;
    private int   trackIndex;
    private int   animationMode;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private int orientation ;
    /**
     * Zero means not yet measured; the first show caches the measured width, so items added later
     * do not change the width used for placement.
     */
    private int contentWidth = 0 ;
    private ScrollView scroller;

    /**
     * Values for the orientation argument; any value other than 0 gets the vertical layouts.
     */
    private static int HORIZONTAL = 0;
    private static int VERTICAL   = 1;
    private static final int ANIM_LEFT  = 1; 
    private static final int ANIM_RIGHT = 2;
    private static final int ANIM_CENTER= 3;
    private static final int ANIM_REFLECT= 4;
    private static final int ANIM_AUTO = 5;
    
    /**
     * Defaults to the vertical layout.
     */
    private ActionPopup(Context context) {
		this(context , VERTICAL);
	}

    public ActionPopup(Context context, int orientation) {
        super(context);
        this.orientation = orientation ;
        // The inflater must be set before initViews, which uses it to inflate the popup layout.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.orientation == HORIZONTAL)
        	initViews(R.layout.popup_horizontal);
        else 
        	initViews(R.layout.popup_vertical);
        
        // New popups pick their animation from the arrow position.
        animationMode = ANIM_AUTO ;
        itemCount = 0 ;
    }

    /**
     * Index follows insertion order; an index outside the list throws from ArrayList.get.
     */
    public ActionItem getItem(int index) {
        return items.get(index);
    }

    private void initViews(int layoutId) {
        contentView = inflater.inflate(layoutId, null);
        tracks = (ViewGroup)contentView.findViewById(R.id.tracks);
        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
        scroller = (ScrollView)contentView.findViewById(R.id.scroller);

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }
    
    private void setAnimationMode(int mode) {
    	this.animationMode = mode ;
    }
    
    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        this.itemClickListener = listener;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
        String title = item.getTitle();
        Drawable icon  = item.getIcon();
        View container;
        if (orientation == HORIZONTAL) 
        	container = inflater.inflate(R.layout.action_item_horizontal, null);
        else 
        	container = inflater.inflate(R.layout.action_item_vertical, null);
        
        ImageView img = (ImageView)container.findViewById(R.id.iv_icon);
        TextView text = (TextView)container.findViewById(R.id.tv_title);
   
        // A null icon or title hides that view, so an item can show only text or only an icon.
        if (icon != null) 
            img.setImageDrawable(icon);
        else 
            img.setVisibility(View.GONE);
        if (title != null) 
            text.setText(title);
        else 
            text.setVisibility(View.GONE);
        

        // The index is captured now, but the item is fetched at click time, so its sticky flag is
        // read when the click happens.
        final int itemIndex  = itemCount;
        final int itemId = item.getActionId();
        
        container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        if (itemClickListener != null) itemClickListener.onActionSelected(itemId);
		        if (!getItem(itemIndex).isSticky()) {
		            // Set before dismiss() so that onDismiss, which that call can trigger, already
		            // sees a click dismissal.
		            dismissed = true;
		            dismiss();
		        }
			}
		}); 
        
        container.setFocusable(true);
        container.setClickable(true);
        
        // A separator goes before every horizontal item except the first, so separators only
        // appear between items.
        if (orientation == HORIZONTAL && itemCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT);
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);
            tracks.addView(separator, trackIndex);
            trackIndex++;
        }
        tracks.addView(container, trackIndex);
        itemCount++;
        trackIndex++;
    }

    public void show(View anchor) {
        preShow();
        dismissed = false;
        
        int xPos, yPos, arrowPos;
        
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootHeight  = contentView.getMeasuredHeight();
        // Height is measured on every show, but the width only the first time.
        if (contentWidth == 0) {
	        contentWidth = contentView.getMeasuredWidth();
        }
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        
        // If the popup would run past the right edge, its right edge is aligned with the anchor's.
        // With screen 1080, anchor left 900 and width 100, and content 300, xPos = 900 - 200 =
        // 700, clamped to 0 if negative.
        if ((anchorRect.left + contentWidth) > screenWidth) {
            xPos = anchorRect.left - (contentWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
        } else {
            // An anchor wider than the content gets the popup centred under it; otherwise the two
            // share a left edge.
            if (anchor.getWidth() > contentWidth) {
                xPos = anchorRect.centerX() - (contentWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
        }      

        // Arrow centre relative to the popup's left edge; an anchor centred at 950 with xPos 700
        // gives 250.
        arrowPos = anchorRect.centerX()-xPos;
        
        // Goes above only when there is strictly more room above than below; a tie places it
        // below.
        boolean onTop = (anchorRect.top > screenHeight - anchorRect.bottom) ? true : false;
        if (onTop) {
            // Content taller than the room above is pinned near the top of the screen, and the
            // scroller is shrunk to scroll the rest.
            if (rootHeight > anchorRect.top) {
            	yPos = 15;
            	ViewGroup.LayoutParams l = scroller.getLayoutParams();
                l.height = anchorRect.top - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;
            // Below the anchor, the scroller is capped to the height left down to the screen
            // bottom.
            if (rootHeight > (screenHeight - anchorRect.bottom)) {
            	ViewGroup.LayoutParams l = scroller.getLayoutParams();
                l.height = (screenHeight - anchorRect.bottom);
            }
        }
        
        // The down arrow is used when the popup sits above the anchor, so that it points at the
        // anchor.
        int arrowId  = onTop ? R.id.arrow_down : R.id.arrow_up;
        setArrowPosition(arrowId, arrowPos);
        // Now the absolute screen x of the arrow's left edge, used by ANIM_AUTO. With anchor
        // centre 950 and arrow width 40 this gives 930.
        arrowPos = anchorRect.centerX() - arrowUp.getMeasuredWidth()/2;
      
        
        // 1 left, 2 right, 3 center, 4 reflect, 5 chosen from the arrow position
        switch (animationMode) {
	        case ANIM_LEFT:
	        	window.setAnimationStyle(onTop ?  R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
	        	break;
	        case ANIM_RIGHT:
	        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
	        	break;
	        case ANIM_CENTER:
	        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
	        	break;
	        case ANIM_REFLECT:
	        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;   
	        case ANIM_AUTO:
	        	// Screen quarters use integer division. With screen 1080, the quarter is 270 and
	        	// the upper bound is 810, so 930 picks the right style.
	        	if (arrowPos <= screenWidth/4) {
	        		window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
	        	} 
	        	else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
	        		window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                }
                else {
                	window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
        
        // xPos and yPos are screen coordinates, so no gravity is applied.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
    
    /**
     * Same mode-to-style mapping as in show. arrowPos arrives as the arrow centre and is moved
     * to its left edge before the quarter test.
     */
    private void applyAnimationStyle(int screenWidth,int arrowPos, boolean onTop) {
        arrowPos = arrowPos - arrowUp.getMeasuredWidth()/2;
    	switch (animationMode) {
        case ANIM_LEFT:
        	window.setAnimationStyle(onTop ?  R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
        	break;
        case ANIM_RIGHT:
        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
        	break;
        case ANIM_CENTER:
        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
        	break;
        case ANIM_REFLECT:
        	window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
            break;   
        case ANIM_AUTO:
        	if (arrowPos <= screenWidth/4) {
        		window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
        	} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
        		window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            }
            else {
            	window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
            }
            break;
        }
    }
    
    /**
     * requestedX is relative to the popup's left edge. The margin centres the arrow on it, and
     * both arrows use the up arrow's measured width.
     */
    private void setArrowPosition(int arrowId, int requestedX) {
        ImageView arrow = (arrowId == R.id.arrow_up) ?  arrowUp : arrowDown;
        ImageView hideArrow = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;
        int arrowWidth = arrowUp.getMeasuredWidth();
        arrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams param =  (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
        param.leftMargin = requestedX - arrowWidth / 2;
        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }
    
    private void setDismissListener(DismissListener listener) {
        setOnDismissListener(this);
        dismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // The listener is looked up but not notified
        if (!dismissed && dismissListener != null) {
            DismissListener listener = dismissListener;
        }
    }
    
    /**
     * Receives the action id of the clicked item, before any dismissal.
     */
    public interface OnActionSelectedListener {
        public void onActionSelected(int actionId);
    }
    
    public interface DismissListener {
        public void onDismissed();
    }
}
