/*
 * Shows a character-type filter picker that switches between two modes. In collapsed mode, child 0
 * is an ImageView whose image level marks the current filter; in list mode, the children from
 * index 1 on are shown and the chosen one is lit. initView wires the click handlers and must run
 * once the children exist, since it finds them by index and by resource id. Tapping child 0 opens
 * the list, and tapping an entry closes it, stores the filter and notifies the listener. mDispMode
 * and mSelectedFilter are shared by every path, and each change ends in updateView, which redraws
 * from them.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;

/**
 * 文字種フィルタを選択するためのView。
 * ・デフォルトでは、Imageの選択済みフィルタを表示。
 *   ユーザーがタップしたら、フィルタのリストを表示。
 */
public class SelectFilterView extends LinearLayout {
	
	/**
	 * Optional callback; every use is null-checked, so the view works with no listener set.
	 */
	private OnSelectFilterListener	mOnSelectFilterListener = null;
	
	/** 表示・非表示の状態 */
	private int 		mDispMode = MODE_SELECTED_FILTER;
	/** 選択済みのフィルタ */
	private int			mSelectedFilter = 0;
	/** 表示モード：フィルタのみ */
	private static final int	MODE_SELECTED_FILTER	= 1;
	/** 表示モード：フィルタのリスト */
	private static final int	MODE_FILTER_LIST		= 2;
	
	/** 表示状態：未選択 */
	private static final int	FILTER_NOT_SELECTED		= 0;
	/** 表示状態：選択済み */
	private static final int	FILTER_SELECTED			= 1;
	
	public SelectFilterView(Context context) {
		super(context);
	}

	public SelectFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * Sets the starting mode and filter, then attaches handlers; calling it again replaces each
     * view's earlier click handler rather than adding another.
     */
    public void initView( int fitlerId, boolean isDispList ) {
    	mDispMode = (isDispList) ? MODE_FILTER_LIST:MODE_SELECTED_FILTER;
    	mSelectedFilter = fitlerId;

    	//選択したフィルタを表示(タップした場合は、フィルタリストを表示)
		if( 0<getChildCount() ) {
	    	// The first child must be an ImageView, or this cast throws.
	    	final ImageView lightImage = (ImageView)getChildAt(0);
	    	lightImage.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					mDispMode = MODE_FILTER_LIST;
			    	updateView();
		    		if(null!=mOnSelectFilterListener) {
		    			mOnSelectFilterListener.onDispChange(true);
		    		}
				}
	    	
				} );
    		
    	}
    	
    	
    	// Filter codes are not contiguous: none 0, hiragana 1, katakana 2, alphabet 3, number 4,
    	// symbol 7, kanji 8; both switches in updateView must use the same codes.
    	setOnClickListener( RHelper.getResource("id.filter_palette_none"), 0 );
		setOnClickListener( RHelper.getResource("id.filter_palette_kanji"), 8 );
		setOnClickListener( RHelper.getResource("id.filter_palette_hiragana"), 1 );
		setOnClickListener( RHelper.getResource("id.filter_palette_katakana"), 2 );
		setOnClickListener( RHelper.getResource("id.filter_palette_alphabet"), 3 );
		setOnClickListener( RHelper.getResource("id.filter_palette_number"), 4 );
		setOnClickListener( RHelper.getResource("id.filter_palette_symbol_ja"), 7 );
		
		//ライトの点灯を行いViewを更新
    	this.updateView();
    	
	}
    
	/**
	 * Changes only the stored filter and redraws; the mode stays as it is and no listener is
	 * called.
	 */
	public void setSelectedFilter( int filter ) {
		mSelectedFilter = filter;
		updateView();
	}
	
    /**
     * 個々のフィルタの選択イベントのセット
     */
    private void setOnClickListener( int resourceId, final int filter ) {
    	// An id with no matching view under this layout is skipped silently.
    	View tmpView = findViewById( resourceId );
    	if( null!=tmpView ) {
    		tmpView.setOnClickListener( new View.OnClickListener() {					
    			@Override
    			public void onClick( View v ) {
    				onSelectFilter( filter );
    			}
    		} );
    	}
    }
    
    /**
     * フィルタが選択された際に呼び出されるメソッド
     * @param filter
     */
    private void onSelectFilter( int filter ) {
    	// The listener hears onDispChange(false) before onSelect, and the redraw runs only after
    	// both callbacks return.
    	mDispMode = MODE_SELECTED_FILTER;
    	mSelectedFilter = filter;
    	
    	if(null!=mOnSelectFilterListener) {
    		mOnSelectFilterListener.onDispChange(false);
    		mOnSelectFilterListener.onSelect(mSelectedFilter);
    	}
    	
    	updateView();
    }
    
    /*
	 * 選択されたフィルタのライトを点灯
	 */
	public void updateView() {
		int childCount = getChildCount();
		if( 0<childCount ) {
			ImageView lightImage = (ImageView)getChildAt(0);
			
			// Collapsed mode clears the list background and hides every child except child 0.
			if( MODE_SELECTED_FILTER==mDispMode ) {
				//選択済みアイコンを表示
				setBackgroundResource(0);
				lightImage.setVisibility(View.VISIBLE);
				
				int childIndex = 1;	//先頭のみ選択済みアイコン
				for(; childIndex<childCount; childIndex++ ) {
					getChildAt(childIndex).setVisibility(GONE);
				}
				
				int imageLevel = FILTER_NOT_SELECTED;
				// Maps the filter code to the collapsed icon's level, e.g. 8 (kanji) gives 1 and 7
				// (symbol) gives 6; 0, or an unknown code such as 5, falls through to level 0.
				switch( mSelectedFilter ) {
				case 8:	imageLevel = 1; break;	//漢字
				case 1:	imageLevel = 2; break;	//ひらがな
				case 2:	imageLevel = 3; break;	//カタカナ
				case 3:	imageLevel = 4; break;	//英字
				case 4:	imageLevel = 5; break;	//数字
				case 7:	imageLevel = 6; break;	//記号
				default:
				case 0:
					imageLevel = FILTER_NOT_SELECTED;
					break;
				}
				
				lightImage.setImageLevel(imageLevel);
			} else {
				//フィルタリストを表示
				setBackgroundResource( RHelper.getResource("drawable.filter_palette_back") );
				lightImage.setVisibility(View.GONE);
				
				int childIndex = 1;	//先頭は非表示
				for(; childIndex<childCount; childIndex++ ) {
					View tmpView = getChildAt(childIndex);
					tmpView.setVisibility(View.VISIBLE);
					// Every child after the first must be an ImageView; all of them are reset to
					// unlit before one is lit below.
					ImageView image = (ImageView)tmpView;
					image.setImageLevel(FILTER_NOT_SELECTED);
				}
								
				//選択したフィルタを点灯
				int resourceId = RHelper.getResource("id.filter_palette_none");
				switch( mSelectedFilter ) {
				case 1:	resourceId=RHelper.getResource("id.filter_palette_hiragana"); break;
				case 2:	resourceId=RHelper.getResource("id.filter_palette_katakana"); break;
				case 3:	resourceId=RHelper.getResource("id.filter_palette_alphabet"); break;
				case 4:	resourceId=RHelper.getResource("id.filter_palette_number"); break;
				case 7:	resourceId=RHelper.getResource("id.filter_palette_symbol_ja"); break;
				case 8:	resourceId=RHelper.getResource("id.filter_palette_kanji"); break;
				// An unknown code keeps the none entry's id, so it is lit the same way as code 0.
				default: break;
				case 0:	resourceId=RHelper.getResource("id.filter_palette_none"); break;
				}
	    		View tmpView = findViewById(resourceId);
	    		// If the resolved id has no view, no entry is lit.
	    		if( null!=tmpView ) {
	    			((ImageView)tmpView).setImageLevel(FILTER_SELECTED);
	    		}
				
				
			}
			
		}
		
		
	}
	
	/**
	 * フィルタ一覧表示中の場合に、現在選択中のフィルタのみの表示に戻す
	 * 
	 */
	public void setDispSelected() {
		// Acts only in list mode, so calling it while collapsed sends no duplicate onDispChange.
		if( MODE_FILTER_LIST==mDispMode ) {

			mDispMode = MODE_SELECTED_FILTER;
	    	updateView();
	    	
			if(null!=mOnSelectFilterListener) {
				mOnSelectFilterListener.onDispChange(false);
			}
    		
		}
	}
	
    /**
     * フィルタ選択リスナー
     */
    public interface OnSelectFilterListener {
        /**
         * フィルタを選択したときコールされる.
         * 
         */
    	public void onSelect( int filter );
    	/**
    	 * 表示形態が変更された際にコールされる。
    	 * @param isDispFilterList
    	 * 			true:フィルタ一覧を表示した場合<br>
    	 * 			false:選択済みのフィルタのみを表示した場合
    	 */
    	public void onDispChange( boolean isDispFilterList  );
    	
    	
    }
    
    /**
     * フィルタ選択リスナーのセット
     * 
     * @param intf
     */
    public void setOnSelectFilterListener( OnSelectFilterListener intf ) {
		mOnSelectFilterListener = intf;
    }


	
}
