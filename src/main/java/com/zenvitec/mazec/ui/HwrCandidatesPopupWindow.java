/*
 * Shows a popup over an anchor view with an HwrCandidatesView for part of a recognition result. A
 * candidate tap, the clear, close and register buttons, or a touch outside the candidate area
 * dismiss the popup. The outcome stays in fields the caller reads after dismissal through isOk,
 * getSelectedString, getAltCandidates and isRegisterButtonTapped.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;

import java.util.List;

public class HwrCandidatesPopupWindow extends PopupWindow{
    
    /**
     * Set to true only by a candidate tap, clear or register; close and outside touches leave it
     * as it was.
     */
    private boolean mIsOkResult                      = false;
    private String  mSelectedStr                     = null;
    private List<HwCandidates> mAltCandidates = null; 
    private boolean mRegisterButtonTapped            = false;

    private HwrCandidatesView.OnClickListener mHwrCandidateClickListener =
        new HwrCandidatesView.OnClickListener() {

            @Override
            public void onClick(HwrCandidatesView view) {
                mSelectedStr = view.getSelectedString();
                mAltCandidates = view.getAltCandidates();
                mIsOkResult = true;
                dismiss();
            }
        };

    public HwrCandidatesPopupWindow(Context context) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(RHelper.getResource("layout.hwr_candidates_popup_na"), null);
        // A touch anywhere on the root that no child consumes dismisses the popup, so tapping the
        // empty part of the anchor area closes it.
        view.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
            
        });
        LinearLayout topLayout = (LinearLayout)view.findViewById(RHelper.getResource("id.linearLayoutTop"));
        // Consumes touches on the candidate area so they do not fall through to the root's dismiss
        // handler.
        topLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setContentView(view);
        setBackgroundDrawable(null);
        setTouchable(true);
        setOutsideTouchable(true);
        
        TextView bt;
        
        // Clear reports an OK result with a null string and null alternatives.
        bt = (TextView)view.findViewById(RHelper.getResource("id.btn_candi_clear"));
        if(bt != null){
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mSelectedStr = null;
                    mAltCandidates = null;
                    mIsOkResult = true;
                    dismiss();
                }
            });
        }
        
        bt = (TextView)view.findViewById(RHelper.getResource("id.btn_candi_close"));
        if(bt != null){
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        
		bt = (TextView) view.findViewById(RHelper.getResource("id.btn_candi_register"));
		if (bt != null) {
			MazecIms ims = MazecIms.getInstance();
			
			
			// The register button is shown only when user character registration is enabled and
			// explicit learning is on for the current language; otherwise it is made invisible but
			// keeps its layout space.
			if (ims.isUserCharFormRegisterEnabled() && MazecConfig.isRecognitionExplicitLearningEnabled(ims.getLanguage())) {
				bt.setVisibility(View.VISIBLE);
				bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mSelectedStr = null;
						mAltCandidates = null;
						mIsOkResult = true;
						mRegisterButtonTapped = true;
						dismiss();
					}
				});
			} else {
				bt.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public String getSelectedString() {
		return mSelectedStr;
	}

	public List<HwCandidates> getAltCandidates() {
		return mAltCandidates;
	}

	public boolean isOk() {
		return mIsOkResult;
	}
	
	public boolean isRegisterButtonTapped() {
		return mRegisterButtonTapped;
	}

	/**
	 * The candidate width is capped at 90% of the anchor width and at a dimension resource. An
	 * anchor 1000 px wide with a 600 px resource gives maxW 900, which is then lowered to 600.
	 */
	public void popup(View anchor, float startX, float endX, HwRecognitionResult result, int range0, int showMode, String reading) {
		
		int anchorW = anchor.getWidth();
		int anchorH = anchor.getHeight();

		int maxW = anchorW * 90 / 100;

		Resources r = MazecIms.getInstance().getResources();
		float maxPixel = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_max_width"));

		if (maxW > maxPixel)
			maxW = (int) maxPixel;
	
	    Rect mainRect = new Rect();
        if (anchor.getGlobalVisibleRect(mainRect)) {
            View contentView = getContentView();
            LinearLayout topLayout = (LinearLayout)contentView.findViewById(RHelper.getResource("id.linearLayoutTop"));
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)topLayout.getLayoutParams();
            
			HwrCandidatesView candiView = (HwrCandidatesView) contentView.findViewById(RHelper.getResource("id.hwr_candidates_view"));
			candiView.initView(result, range0, showMode, maxW, reading);
            candiView.setOnClickListener(mHwrCandidateClickListener);
			
    		int width = candiView.getDispWidth();
            
			// Centers the candidates horizontally on startX. Anchor left 0 and width 1000, startX
			// 100, width 400 gives leftMargin -100, so it is clamped to 4 and rightMargin becomes
			// 1000-400-4 = 596. The right side is clamped the same way, mirrored.
			int leftMargin = (int) ((startX - mainRect.left) - width / 2);
			int rightMargin = (int) (((float) mainRect.width()) - (startX - mainRect.left) - width / 2);
			
			
			if (leftMargin < 0) {
				leftMargin = 4;
				rightMargin = mainRect.width() - width - 4;
			}
			if (rightMargin < 0) {
				rightMargin = 4;
				leftMargin = mainRect.width() - width - 4;
			}
			
    		layoutParam.setMargins(leftMargin, 0, rightMargin, 0);
			topLayout.setLayoutParams(layoutParam);
			
			        	
            int yOffset = 0;

            // On Samsung builds the popup is raised by the height of the conversion result list.
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                yOffset += r.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
            }

            // First shown at the anchor's top-left with the anchor's width and its height plus the
            // offset. The content is then measured without limits, and if it is taller, the popup
            // is moved up by the excess so its bottom stays level with the anchor's bottom. Anchor
            // height 300, offset 0 and wanted height 400 move it up by 100.
            showAtLocation(anchor, Gravity.NO_GRAVITY, mainRect.left, mainRect.top - yOffset);

			int newHeight = anchorH + yOffset;
            update(anchorW, newHeight);

            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int wantedHeight = contentView.getMeasuredHeight();
            
            if (wantedHeight > newHeight) {
                update(mainRect.left, mainRect.top - yOffset - (wantedHeight - anchorH), anchorW, wantedHeight);
            }

		}
	}

}
