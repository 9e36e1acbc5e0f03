/*
 * Line-width picker with the same two modes. In collapsed mode, child 0 is an ImageView whose
 * level marks the current width; in list mode, the entries after it are shown with the chosen one
 * lit. initView attaches the handlers once the children exist. Tapping child 0 opens the list, and
 * tapping an entry closes it, stores the width code and notifies the listener. Disabling the view
 * also forces it back to collapsed mode, and every state change ends in updateView, which redraws
 * from mDispMode and mSelectedWidth.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;

/**
 * 線幅を選択するためのView。
 * ・デフォルトでは、Imageの選択済み線幅を表示。
 *   ユーザーがタップしたら、線幅のリストを表示。
 */
public class SelectWidthView extends LinearLayout {
	
	private OnSelectWidthListener	mOnSelectWidthListener = null;
	
	/** 表示・非表示の状態 */
	private int 		mDispMode = MODE_SELECTED_WIDTH;
	/** 選択済みの線幅 */
	private int			mSelectedWidth = 0;
	/** 表示モード：線幅のみ */
	private static final int	MODE_SELECTED_WIDTH		= 1;
	/** 表示モード：線幅のリスト */
	private static final int	MODE_WIDTH_LIST			= 2;
	
	/** 表示状態：未選択 */
	private static final int	WIDTH_NOT_SELECTED		= 0;
	/** 表示状態：選択済み */
	private static final int	WIDTH_SELECTED			= 1;
	
	public SelectWidthView(Context context) {
		super(context);
	}

	public SelectWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
    /**
     * Sets the starting mode and width code, then wires handlers; an existing handler on each view
     * is replaced, not added to.
     */
    public void initView( int width, boolean isDispList ) {
    	mDispMode = (isDispList) ? MODE_WIDTH_LIST:MODE_SELECTED_WIDTH;
    	mSelectedWidth = width;
    	
    	//選択した線幅を表示(タップした場合は、線幅リストを表示)
		if( 0<getChildCount() ) {
	    	final ImageView lightImage = (ImageView)getChildAt(0);
	    	lightImage.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					mDispMode = MODE_WIDTH_LIST;
			    	updateView();
		    		if(null!=mOnSelectWidthListener) {
		    			mOnSelectWidthListener.onDispChange(true);
		    		}
				}
	    	
				} );
    		
    	}
    	
    	
    	// Width codes are normal 0, thin 1, semibold 2 and bold 3; the switches in updateView rely
    	// on these values.
    	setOnClickListener( RHelper.getResource("id.width_palette_thin"), 1 );
    	setOnClickListener( RHelper.getResource("id.width_palette_normal"), 0 );
    	setOnClickListener( RHelper.getResource("id.width_palette_semibold"), 2 );
    	setOnClickListener( RHelper.getResource("id.width_palette_bold"), 3 );
		
		//ライトの点灯を行いViewを更新
    	this.updateView();
    	
	}
    
    /**
     * 個々の線幅の選択イベントのセット
     */
    private void setOnClickListener( int resourceId, final int lineWidthType ) {
    	// Views not found under this layout get no handler.
    	View tmpView = findViewById( resourceId );
    	if( null!=tmpView ) {
    		tmpView.setOnClickListener( new View.OnClickListener() {					
    			@Override
    			public void onClick( View v ) {
    				onSelectWidth( lineWidthType );
    			}
    		} );
    	}
    }
    
    /**
     * 線幅が選択された際に呼び出されるメソッド
     * @param width
     */
    private void onSelectWidth( int width ) {
    	// onDispChange(false) is sent before onSelect, and the redraw follows both callbacks.
    	mDispMode = MODE_SELECTED_WIDTH;
    	mSelectedWidth = width;
    	
    	if(null!=mOnSelectWidthListener) {
    		mOnSelectWidthListener.onDispChange(false);
    		mOnSelectWidthListener.onSelect(mSelectedWidth);
    	}
    	
    	updateView();
    }
    
    @Override
    public void setEnabled( boolean enabled ) {
    	super.setEnabled( enabled );
    	// Child 0 is disabled too, so a tap on it cannot reopen the list; an open list is closed,
    	// which also sends onDispChange(false).
    	ImageView lightImage = (ImageView)getChildAt(0);
    	lightImage.setEnabled( enabled );
    	if( !enabled ) {
    		setDispSelected();
    	}

    }
    
	/*
	 * 選択した線幅のライトを点灯
	 */
	public void updateView() {
		int childCount = getChildCount();
		if( 0<childCount ) {
			ImageView lightImage = (ImageView)getChildAt(0);
			
			if( MODE_SELECTED_WIDTH==mDispMode ) {
				//選択済みアイコンを表示
				setBackgroundResource(0);
				lightImage.setVisibility(View.VISIBLE);
				
				int childIndex = 1;	//先頭のみ選択済みアイコン
				for(; childIndex<childCount; childIndex++ ) {
					getChildAt(childIndex).setVisibility(GONE);
				}
				
				int imageLevel = WIDTH_NOT_SELECTED;
				// Collapsed icon level: normal 0 gives 1, semibold 2 gives 2 and bold 3 gives 3;
				// thin 1 and unknown codes have no case and keep level 0.
				switch( mSelectedWidth ) {
				case 0:		imageLevel = 1; break;	//標準
				case 2:		imageLevel = 2; break;	//やや太
				case 3:		imageLevel = 3; break;	//太
				default:
					break;
				}
				
				lightImage.setImageLevel(imageLevel);
					
			} else {
				//線幅リストを表示
				setBackgroundResource( RHelper.getResource("drawable.width_palette_back") );
				lightImage.setVisibility(View.GONE);
				
				int childIndex = 1;	//先頭は非表示
				for(; childIndex<childCount; childIndex++ ) {
					View tmpView = getChildAt(childIndex);
					tmpView.setVisibility(View.VISIBLE);
					ImageView image = (ImageView)tmpView;
					// All list entries, which must be ImageViews, are reset to unlit first.
					image.setImageLevel(WIDTH_NOT_SELECTED);
				}
								
				//選択した線幅を点灯
				int resourceId = RHelper.getResource("id.width_palette_normal");
				// Starts from the normal entry, so an unknown code such as 5 lights normal.
				switch( mSelectedWidth ) {
				case 1:		resourceId=RHelper.getResource("id.width_palette_thin"); break;
				case 0:		resourceId=RHelper.getResource("id.width_palette_normal"); break;
				case 2:		resourceId=RHelper.getResource("id.width_palette_semibold"); break;
				case 3:		resourceId=RHelper.getResource("id.width_palette_bold"); break;
				default: break;
				}
	    		View tmpView = findViewById(resourceId);
	    		if( null!=tmpView ) {
	    			((ImageView)tmpView).setImageLevel(WIDTH_SELECTED);
	    		}
				
				
			}
			
		}
		
		
	}
	
	/**
	 * 線幅一覧表示中の場合に、現在選択中の線幅のみの表示に戻す
	 * 
	 */
	public void setDispSelected() {
		// Does nothing unless the list is open, so setEnabled(false) on a collapsed view sends no
		// callback.
		if( MODE_WIDTH_LIST==mDispMode ) {

			mDispMode = MODE_SELECTED_WIDTH;
	    	updateView();
	    	
			if(null!=mOnSelectWidthListener) {
	    		mOnSelectWidthListener.onDispChange(false);
			}
    		
		}
	}
	
    /**
     * 線幅選択リスナー
     */
    public interface OnSelectWidthListener {
        /**
         * 線幅を選択したときコールされる.
         * 
         */
    	public void onSelect( int width );
    	/**
    	 * 表示形態が変更された際にコールされる。
    	 * @param isDispWidthList
    	 * 			true:線幅一覧を表示した場合<br>
    	 * 			false:選択済みの線幅のみを表示した場合
    	 */
    	public void onDispChange( boolean isDispWidthList  );
    	
    	
    }
    
    /**
     * 線幅選択リスナーのセット
     * 
     * @param intf
     */
    public void setOnSelectWidthListener( OnSelectWidthListener intf ) {
		mOnSelectWidthListener = intf;
    }


	
}
