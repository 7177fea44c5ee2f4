/*
 * Shows a comment thread in a RecyclerView as a fixed editor row at position 0, a post button row
 * at position 1, and then one row per comment. Binding the editor row stores its EditText in the
 * adapter, so the host can read, trim or replace the draft text through the adapter. The IME send
 * action and the post button both call the same postClickListener. Each comment row shows the
 * escaped name and message, the avatar, a member checkmark, a tap-to-profile action and a popup
 * menu tagged with its comment.
 */
package com.veltavo.android.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltavo.android.commentmenu.CommentMenuClickListener;
import com.veltavo.android.model.Comment;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.List;

/**
 * Adapts a list of comments to show comment rows inside the timeline
 */
public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * These constants are both the positions of the two fixed rows and their view types; every
     * comment row uses view type 2.
     */
    final static int COMMENT_EDIT_TEXT_ROW = 0;
    final static int COMMENT_BUTTON_ROW = 1;

    private List<Comment> comments;
    private LayoutInflater inflater;
    // Hold context for LogoImageLoader
    private Context context;
    /**
     * Null until row 0 has been bound. getCommentText, getCommentEditor and trimCommentText use it
     * as it is, while setCommentText skips the call when it is still null.
     */
    private EditText commentEditor;
    private View.OnClickListener postClickListener;

    public CommentListAdapter(LayoutInflater inflater, List<Comment> comments, Context context, View.OnClickListener postClickListener)
    {
        this.inflater = inflater;
        this.comments = comments;
        this.context = context;
        this.postClickListener = postClickListener;
    }

    /**
     * Called by the editor's OnEditorActionListener, so keyCode holds the IME action id. Returning
     * false for other actions lets the default handling go on; returning true marks the send as
     * consumed.
     */
    private boolean onEditorAction(TextView view, int keyCode, KeyEvent event)
    {
        // short circuit any non-send action
        if (keyCode != EditorInfo.IME_ACTION_SEND)
            return false;

        // The editor itself is passed as the clicked view, the same listener the post button uses.
        postClickListener.onClick(view);
        return true;
    }

    public String getCommentText()
    {
        return this.commentEditor.getText().toString();
    }

    public EditText getCommentEditor()
    {
        return  this.commentEditor;
    }

    public String trimCommentText()
    {
        // Writes the trimmed text back into the editor and then reads it again, so the field and
        // the returned value match: "  hi " becomes "hi".
        this.commentEditor.setText(getCommentText().trim());
        return getCommentText();
    }

    public void setCommentText(String text)
    {
        if (this.commentEditor != null)
            this.commentEditor.setText(text);
    }

    public void setComments(List<Comment> comments)
    {
        // Only swaps the list reference. The adapter is not notified here, so rows change once the
        // caller triggers a notify.
        this.comments = comments;
    }

    @Override
    public int getItemCount()
    {
        // The two fixed rows are always counted, so an empty comment list still gives 2 items.
        return comments.size() + 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, position 5 falls to the default branch and gives type 2; onBindViewHolder
        // then shows comments.get(3).
        switch (position)
        {
            case COMMENT_EDIT_TEXT_ROW:
                return COMMENT_EDIT_TEXT_ROW;
            case COMMENT_BUTTON_ROW:
                return COMMENT_BUTTON_ROW;
            default:
                return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        switch (viewType)
        {
            case COMMENT_EDIT_TEXT_ROW :
                return new TextboxViewHolder(inflater.inflate(R.layout.row_meredith_comment_edit, parent, false));

            case COMMENT_BUTTON_ROW :
                return new PostButtonViewHolder(inflater.inflate(R.layout.row_meredith_comment_btn, parent, false));

            case 2 :
                return new CommentViewHolder(inflater.inflate(R.layout.row_meredith_comment, parent, false));

            default:
                // getItemViewType only produces 0, 1 or 2, so this branch is not reached from it.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int viewType = getItemViewType(position);
        switch (viewType)
        {
            case COMMENT_EDIT_TEXT_ROW:
                TextboxViewHolder editTextViewHolder = (TextboxViewHolder)holder;
                // Each bind of row 0 replaces the stored editor with the holder's current EditText
                // and attaches the send handler to it.
                commentEditor = editTextViewHolder.getEditText();
                commentEditor.setOnEditorActionListener((v, keyCode, event) -> onEditorAction(v, keyCode, event));
                break;

            case COMMENT_BUTTON_ROW:
                PostButtonViewHolder buttonViewHolder = (PostButtonViewHolder)holder;
                buttonViewHolder.getButton().setOnClickListener(postClickListener);
                break;

            case 2 :
                CommentViewHolder commentViewHolder = (CommentViewHolder)holder;
                // Subtracts the two fixed rows to turn the adapter position into a list index.
                Comment comment = comments.get(position - 2);
                commentViewHolder.bind(comment);
                break;

            default:

                break;
        }
    }

    public class TextboxViewHolder extends RecyclerView.ViewHolder
    {
        private View rootView;

        @BindView(R.id.comment_editor)
        EditText editText;

        public TextboxViewHolder(View rootView)
        {
            super(rootView);
            ButterKnife.bind(this, rootView);
            this.rootView = rootView;
        }

        EditText getEditText()
        {
            return this.editText;
        }
    }

    public class PostButtonViewHolder extends RecyclerView.ViewHolder
    {
        private View rootView;

        @BindView(R.id.btn_post_comment)
        TextView button;

        public TextView getButton()
        {
            return button;
        }

        PostButtonViewHolder(View rootView)
        {
            super(rootView);
            ButterKnife.bind(this, rootView);
            // The font is read from assets each time a button holder is created. The inner class
            // uses the adapter's context for this.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
            button.setTypeface(typeface);
            this.rootView = rootView;
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder
    {
        private View rootView;

        /**
         * Worked out once per holder as 30 dip in pixels, and then used as the requested avatar
         * image size.
         */
        int avatarSize = (int) ScreenMetrics.dipToPixels(context, 30);

        @BindView(R.id.text)
        TextView text;

        @BindView(R.id.image)
        ImageView image;

        CommentViewHolder(View rootView)
        {
            super(rootView);
            ButterKnife.bind(this, rootView);
            this.rootView = rootView;
        }

        private void onAvatarClick(Comment comment, View v)
        {
            Intent intent = new Intent(context, UserProfileActivity.class);
            // The user goes into the intent as the Parcelable extra "user". The cast throws if the
            // user object is not Parcelable.
            intent.putExtra("user", (Parcelable) comment.getUser());

            // The adapter's context must be an Activity, or this cast throws. The profile is
            // started with request code 0.
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 0);
        }

        public void bind(Comment comment)
        {
            // The name and the message are HTML-escaped, so only the added <b> tag is parsed; a
            // name like "A&B" is shown as written. String.valueOf turns a null name or message
            // into the text "null".
            String commentText = "<b>"+ TextUtils.htmlEncode(String.valueOf(comment.getUser().getName())) + "</b>   "
                    + TextUtils.htmlEncode(String.valueOf(comment.getMessage()));

            text.setText(Html.fromHtml(commentText));

            LogoImageLoader loader;

            if(comment.getUser().getPicture() != null ) {
                loader = LogoImageLoader.withUrl(context, comment.getUser().getPicture().getBestImage(avatarSize, avatarSize).getSourceURL());
            } else {
                loader = LogoImageLoader.withResource(context, R.drawable.default_avatar);
            }

            // The checkmark is looked up in the row on every bind instead of being a bound field,
            // and is shown only for members.
            ImageView checkmark = (ImageView) this.rootView.findViewById(R.id.member_checkmark);

            if(comment.getUser().isMember()) {
                checkmark.setVisibility(View.VISIBLE);
            } else {
                checkmark.setVisibility(View.GONE);
            }

            loader.loadInto(image);
            image.setOnClickListener(imageView -> onAvatarClick(comment, imageView));

            // setup popup menu click handlers
            ImageButton menu = (ImageButton)this.rootView.findViewById(R.id.btn_comments_popup_menu_dark);
            // The comment is stored on the menu button under comment_tag, and a new
            // CommentMenuClickListener is attached on each bind.
            menu.setTag(R.id.comment_tag, comment);
            menu.setOnClickListener(new CommentMenuClickListener(context));
        }
    }
}
