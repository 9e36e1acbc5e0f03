/*
 * Shows an AlertDialog from a supplied builder as a retained DialogFragment. It remembers the last
 * instance passed to show in sCurrent, so dismissAllDialogs can close it from anywhere.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * メッセージダイアログを表示する。
 *
 */
public class UiAlertDialog extends DialogFragment {
	/** 表示中のダイアログ */
	static private UiAlertDialog sCurrent = null;

	AlertDialog.Builder mAlertDialogBuilder = null;

	DialogListener mListener = null;

	/**
	 * OKボタンのみ表示する。
	 */
	final public static int TYPE_OK = 0;

	/**
	 * Yes/No ボタン２つを表示する。
	 */
	final public static int TYPE_SELECT = 1;

	/**
	 * ボタンクリックを検知するためのリスナ。
	 *
	 */
	public interface DialogListener {
		/**
		 * 選択肢 positive ボタンが選択された時に呼ばれる。
		 */
		void onPositiveButtonCLick();

		/**
		 * 選択肢 cancel ボタンが選択された時に呼ばれる。
		 */
		void onCancelButtonClick();
	}

	/**
	 * コンストラクタ。
	 */
	public UiAlertDialog() {
	}

	/**
	 * コンストラクタ。
	 */
	public UiAlertDialog(AlertDialog.Builder builder) {
		mAlertDialogBuilder = builder;
	}

	/**
	 * ダイアログをアクティビティにつなげる。
	 *
	 * @param manager マネージャー
	 * @param tag ダイアログを識別するタグ
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		Fragment prev = manager.findFragmentByTag(tag);
		// If another UiAlertDialog is already added under the same tag, that one is kept and this
		// one is never shown.
		if (prev != null && prev instanceof UiAlertDialog) {
			return;
		}

		sCurrent = this;

		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();

		// Executes the add at once instead of on a later pass of the main thread.
		manager.executePendingTransactions();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retaining the instance keeps mAlertDialogBuilder across a configuration change. An
		// instance built with the no-arg constructor has no builder and dismisses itself.
		setRetainInstance(true);

		Dialog dialog = null;
		if (mAlertDialogBuilder != null) {
			dialog = mAlertDialogBuilder.create();
			if (dialog != null) {
				dialog.show();
			}
		} else {
			setShowsDialog(false);
			dismiss();
		}

		return dialog;
	}

	@Override
	public void onDestroyView() {
		if ((getDialog() != null) && getRetainInstance()) {
			// Clearing the dismiss message keeps the retained dialog from being dismissed when its
			// view is destroyed during rotation.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();

		// sCurrent is kept through a configuration change, so dismissAllDialogs can still reach
		// the recreated dialog.
		if (this == sCurrent && !(getActivity() != null && getActivity().isChangingConfigurations())) {
			sCurrent = null;
		}
	}

	/**
	 * 表示しているアラートダイアログを閉じる。
	 */
	public static void dismissAllDialogs() {
		// Only the last instance passed to show is closed.
		if (sCurrent != null) {
			sCurrent.dismissAllowingStateLoss();
		}
	}
}
