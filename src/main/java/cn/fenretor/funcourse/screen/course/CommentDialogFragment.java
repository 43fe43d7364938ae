/*
 * Shows a comment input dialog; the confirm button passes the trimmed text to the hosting Activity
 * through CommentListener, and cancel just dismisses.
 */
package cn.fenretor.funcourse.screen.course;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.fenretor.funcourse.R;

/**
 * 课程详情 --> 评论对话框，输入的内容交给所在Activity的onCommentComplete
 */
public class CommentDialogFragment extends DialogFragment {

	public interface CommentListener {
		void onCommentComplete(String content);
	}

	private EditText etContent;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_frag_comment, null);
		etContent = (EditText) view.findViewById(R.id.et_content);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton("评论", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((CommentListener) getActivity()).onCommentComplete(etContent.getText().toString().trim());
			}
		});
		builder.setNegativeButton("取消", null);
		return builder.create();
	}
}
