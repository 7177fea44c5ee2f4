/*
 * Runs a live-stream screen with a countdown clock, a comment feed and a like button. A
 * java.util.Timer fires ClockTask every 200 ms off the UI thread, and ClockTask posts
 * updateCountdown back to the UI thread to redraw the portrait and landscape timers; onStop
 * cancels the timers and onResume recreates them. Comments live in one in-memory list that
 * CommentAdapter reads directly, seeded with demo entries in onActivityCreated and extended by the
 * user's own posts. Liking and posting need a logged-in session, otherwise a login dialog leads to
 * LoginSignupActivity. The comment row shows only while the keyboard is up.
 */
package com.veltavo.android.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.DetectKeyboardRelativeLayout;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.User;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the keyboard listener of the root DetectKeyboardRelativeLayout, and as a
 * Refreshable whose refresh only records a screen view.
 */
public class MusicLiveStreamFragment extends Fragment implements Refreshable, DetectKeyboardRelativeLayout.KeyboardVisibilityListener
{

    private DetectKeyboardRelativeLayout keyboardLayout;

    private TextView timer;

    private TextView timerLand;

    private ViewGroup layoutPort;

    private ViewGroup layoutLand;

    private EditText commentInput;

    private TextView postButton;

    private ViewGroup commentRow;

    private RecyclerView commentsRecycler;

    private ViewGroup liveStreamContainer;

    private ImageView likeIcon;

    private ImageView commentIcon;

    private TextView likeText;

    /**
     * The adapter reads this list directly, without a copy, so every change has to be followed by
     * a notify call on commentAdapter; all additions happen on the UI thread.
     */
    private List<Comment> comments = new ArrayList<>();

    private CommentAdapter commentAdapter;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private LayoutInflater layoutInflater;

    /**
     * Each Timer owns its own background thread; both are cancelled and set to null in onStop, and
     * onResume uses the null check to tell whether it must create them again.
     */
    private Timer clockTimer, commentTimer;
    /**
     * The fixed point the countdown counts toward; it is set once per created view, so a recreated
     * view starts a fresh countdown.
     */
    private Date liveEndTime;

    private Typeface lightTypeface, boldTypeface;

    private InputMethodManager inputMethodManager;

    private MySeatApiClient userSession;
    private User currentUser;

    /**
     * Gates the fixed demo entries added in onActivityCreated.
     */
    private boolean showDemoComments = true;

    public MusicLiveStreamFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The flag is set on the host activity's window, so it affects the whole screen and not
        // just this fragment's views.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        userSession = MySeatApiClient.getInstance(getContext());

        layoutInflater = inflater;
        rootView = inflater.inflate(com.veltavo.gherbo.R.layout.fragment_music_live_stream, container, false);

        keyboardLayout = (DetectKeyboardRelativeLayout) rootView.findViewById(com.veltavo.gherbo.R.id.container);
        // Keyboard show and hide events from this layout arrive in onKeyboardVisibilityChanged,
        // which toggles the comment row.
        keyboardLayout.setKeyboardVisibilityListener(this);

        commentRow = (ViewGroup) rootView.findViewById(com.veltavo.gherbo.R.id.comment_row);
        commentInput = (EditText) rootView.findViewById(com.veltavo.gherbo.R.id.edittext);
        postButton = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.btn_post_comment);


        postButton.setOnClickListener(this::onPostCommentClick);

        layoutLand = (ViewGroup) rootView.findViewById(com.veltavo.gherbo.R.id.layout_land);
        layoutPort = (ViewGroup) rootView.findViewById(com.veltavo.gherbo.R.id.layout_port);

        // Both typefaces must be loaded before the adapter is created further down, because each
        // CommentViewHolder applies them in its constructor.
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");

        likeIcon = (ImageView) rootView.findViewById(com.veltavo.gherbo.R.id.icon_like);
        commentIcon = (ImageView) rootView.findViewById(com.veltavo.gherbo.R.id.icon_comment);

        DrawableTinter.tintImageView(getContext(), likeIcon, R.color.live_stream_txt);
        DrawableTinter.tintImageView(getContext(), commentIcon, R.color.live_stream_txt);

        liveStreamContainer = (ViewGroup) rootView.findViewById(com.veltavo.gherbo.R.id.live_stream_container);

        timer = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.timer);
        timer.setTypeface(lightTypeface);

        timerLand = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.timer_land);
        timerLand.setTypeface(lightTypeface);

        TextView liveInText = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.txt_live_in);
        liveInText.setTypeface(boldTypeface);

        TextView liveInTextLand = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.txt_live_in_land);
        liveInTextLand.setTypeface(boldTypeface);

        TextView purchaseText = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.purchase_text);
        purchaseText.setTypeface(lightTypeface);

        TextView liveStreamText = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.live_stream_text);
        liveStreamText.setTypeface(boldTypeface);

        likeText = (TextView) rootView.findViewById(R.id.btn_like_txt);
        likeText.setTypeface(boldTypeface);
        TextView commentText = (TextView) rootView.findViewById(com.veltavo.gherbo.R.id.btn_comment_txt);
        commentText.setTypeface(boldTypeface);

        rootView.findViewById(com.veltavo.gherbo.R.id.btn_like).setOnClickListener(
                this::onLikeClick);

        rootView.findViewById(com.veltavo.gherbo.R.id.comment_button).setOnClickListener(
                this::onCommentButtonClick
        );


        int width = ScreenMetrics.getInstance(getActivity()).getWidth();

        // On a tablet in landscape the video area gets half the screen width, e.g. 2048 becomes
        // 1024; on phones and in portrait it gets the full width.
        if (getActivity().getResources().getBoolean(R.bool.isTablet) &&
                (getActivity().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE))
        {
            width = width / 2;
        }
        resizeLiveStreamContainer(width);

        clockTimer = new Timer();
        commentTimer = new Timer();

        // countdown target: five minutes from now
        liveEndTime = new Date();
        liveEndTime.setTime(new Date().getTime() + 5 * 1000 * 60);

        // A zero delay draws the clock at once; with a 200 ms period it ticks five times per
        // second, so the seconds shown change at most 200 ms late.
        clockTimer.scheduleAtFixedRate(new ClockTask(), 0, 200);

        commentsRecycler = (RecyclerView) rootView.findViewById(com.veltavo.gherbo.R.id.comments_recycler);
        layoutManager = new LinearLayoutManager(getContext());
        commentsRecycler.setLayoutManager(layoutManager);
        commentAdapter = new CommentAdapter();
        commentsRecycler.setAdapter(commentAdapter);
        commentAdapter.notifyDataSetChanged();

        return rootView;
    }

    /**
     * Gives the video container the placeholder image's aspect ratio at the given width; the
     * drawable must be a BitmapDrawable or the cast throws. For a 640x360 placeholder and width
     * 1080, the height is 1080 * 360 / 640 = 607; multiplying before dividing keeps integer
     * rounding to the last step.
     */
    private void resizeLiveStreamContainer(int width)
    {
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
                com.veltavo.gherbo.R.drawable.img_musicvideo_placeholder);
        int bgWidth = bd.getBitmap().getWidth();
        int bgHeight = bd.getBitmap().getHeight();

        ViewGroup.LayoutParams layoutParams = liveStreamContainer.getLayoutParams();

        layoutParams.height = width * bgHeight / bgWidth;
        layoutParams.width = width;
        liveStreamContainer.setLayoutParams(layoutParams);

    }

    private void updateCountdown()
    {
        Date now = new Date();
        // The remaining time is split into whole hours, minutes and seconds; once the end time has
        // passed the display stays at zero.
        long remaining = Math.max(0, liveEndTime.getTime() - now.getTime()) / 1000;
        // For example, 3725 seconds left gives 3725 / 3600 = 1 hour, (3725 / 60) % 60 = 2 minutes
        // and 3725 % 60 = 5 seconds, shown as "01 : 02 : 05"; hours are not wrapped, so 100 or
        // more hours show three digits.
        String time = String.format("%02d : %02d : %02d",
                remaining / 3600,
                (remaining / 60) % 60,
                remaining % 60);

        timer.setText(time);
        timerLand.setText(time);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After the first onCreateView the timers already exist and are not scheduled twice; they
        // are null only after onStop has run.
        if (clockTimer == null)
        {
            clockTimer = new Timer();
            clockTimer.scheduleAtFixedRate(new ClockTask(), 0, 200);
        }
        if (commentTimer == null)
        {
            commentTimer = new Timer();
        }

        if (userSession.isLoggedIn())
        {
            // A cached user is used at once; otherwise it is fetched off the UI thread and
            // assigned in onPostExecute on the UI thread, and it stays null if getUserOrNull
            // returns null.
            if ((currentUser = userSession.getCurrentUser()) == null)
            {
                new AsyncTask<Void, Void, User>()
                {
                    @Override
                    protected User doInBackground(Void... voids)
                    {
                        return userSession.getUserOrNull();
                    }

                    @Override
                    protected void onPostExecute(User user)
                    {
                        currentUser = user;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Both timers are cancelled and dropped on stop; onResume creates them again, so the clock
        // ticks again after a restart.
        if (commentTimer != null)
        {
            commentTimer.cancel();
            commentTimer = null;
        }

        if (clockTimer != null)
        {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    private void toggleKeyboard()
    {
        View currentFocusedView = getActivity().getCurrentFocus();
        // The soft keyboard is toggled for the window of the focused view; with nothing focused
        // the call is skipped and the keyboard does not change.
        if (currentFocusedView != null)
        {
            inputMethodManager.toggleSoftInputFromWindow(currentFocusedView.getWindowToken(), 0, 0);
        }
    }

    private void hideKeyboard()
    {
        View currentFocusedView = getActivity().getCurrentFocus();
        if (currentFocusedView != null)
        {
            // Hiding the keyboard also makes the keyboard listener hide the comment row.
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    private void onPostCommentClick(View view)
    {
        submitComment();
    }

    private void onLikeClick(View view)
    {
        toggleLike();
    }

    private void onCommentButtonClick(View view)
    {
        toggleCommentKeyboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Tablets keep one layout and only recompute the video width, halved in landscape; phones
        // instead swap between the portrait and landscape layouts.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            int width = ScreenMetrics.getInstance(getActivity()).getWidth();
            if (getActivity().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE)
            {

                width = width / 2;
            }
            resizeLiveStreamContainer(width);
        }
        else
        {
            applyOrientation(newConfig);
        }
    }

    public void applyOrientation(Configuration newConfig)
    {
        int orientation = newConfig.orientation;

        // In landscape hideView is GONE and showView VISIBLE, so layoutLand shows and layoutPort
        // hides; portrait gives the reverse. Each view's visibility is set only when it differs
        // from the target.
        int hideView = Configuration.ORIENTATION_LANDSCAPE == orientation ? View.GONE : View.VISIBLE;
        int showView = View.GONE == hideView ? View.VISIBLE : View.GONE;

        if (layoutLand.getVisibility() != showView)
        {
            layoutLand.setVisibility(showView);
        }

        if (layoutPort.getVisibility() != hideView)
        {
            layoutPort.setVisibility(hideView);
        }
    }

    private void openLoginScreen(DialogInterface dialogInterface, int idx)
    {
        Intent loginIntent = new Intent(getContext(), LoginSignupActivity.class);
        // The request code travels only as an intent extra; the activity is launched with
        // startActivity, so no result comes back to this fragment.
        loginIntent.putExtra("requestCode", 1);
        startActivity(loginIntent);
    }

    private void showLoginDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The Cancel button has no listener, so it only dismisses the dialog.
        builder.setTitle("Login")
                .setMessage(getResources().getString(R.string.login_message))
                .setPositiveButton("Login", this::openLoginScreen)
                .setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();


        dialog.show();
    }

    private void addDemoComment(String username
            , String text
            , boolean isMember)
    {
        User demoUser = new User();
        demoUser.setName(username);
        demoUser.setIsMember(isMember);
        // Demo comments use id 0, the current time and a fresh User that holds only the name and
        // member flag, which is what bindComment reads.
        Comment demoComment = new Comment(0, text, new Date(), demoUser);
        comments.add(demoComment);
    }

    private void addOwnComment()
    {
        // A new comment takes the current user, cached or fetched in onResume; while that is still
        // unknown it takes an empty user, so the row shows no name.
        Comment comment = new Comment(0
                , commentInput.getText().toString()
                , new Date()
                , currentUser != null ? currentUser : new User());
        comments.add(comment);
        // Only the appended last row is announced, so existing rows are not rebound.
        commentAdapter.notifyItemInserted(comments.size() - 1);
        hideKeyboard();
    }

    public void toggleCommentKeyboard()
    {
        toggleKeyboard();
    }

    /**
     * Like state is kept only in this field, starts unliked and is not sent anywhere by the code
     * here.
     */
    boolean liked = false;
    public void toggleLike()
    {
        if (userSession.isLoggedIn())
        {
            liked = !liked;
            updateLikeButton(liked);
        }
        else
        {
            showLoginDialog();
        }

    }

    private void updateLikeButton(boolean liked)
    {
        // Liked uses the theme's primary color and unliked uses the stream text color; the same
        // color goes to both the label and the icon.
        int color = liked ? getResources().getColor(R.color.theme_primary) :
                getResources().getColor(com.veltavo.gherbo.R.color.live_stream_txt);
        likeText.setTextColor(color);
        // The icon's current drawable is tinted and set back, so each toggle recolors whatever
        // drawable is showing.
        Drawable likeDrawable = DrawableTinter.tint(likeIcon.getDrawable(), color);
        likeIcon.setImageDrawable(likeDrawable);


    }

    public void submitComment()
    {
        if (userSession.isLoggedIn())
        {
            // Only an exactly empty input is rejected; text made only of spaces is posted as a
            // comment.
            if (commentInput.getText().toString().equals(""))
            {
                Toast.makeText(getContext(), "You didn't write anything!", Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                addOwnComment();
            }
        }
        else
        {
            showLoginDialog();
        }
    }

    @Override
    public void refresh()
    {
        Analytics.tracker.trackScreen("Music Live Stream");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Fifteen fixed entries are appended in call order; onActivityCreated runs after
        // onCreateView, so the adapter is already attached to the list they join.
        if (showDemoComments)
        {
            addDemoComment("Nova_k", "You're the best! \u2764\ufe0f", true);
            addDemoComment("Drift_lane", "Wish I could be there", false);
            addDemoComment("Quillby", "Dope", true);
            addDemoComment("Harbor_sky", "COME TO MISSOURI!!!", false);
            addDemoComment("Pixel_wren", "there is so much power in your music", false);
            addDemoComment("XQT27", "Nothing but respect for you girl", false);
            addDemoComment("Marlo_b", "Keep making good music! \uD83D\uDE4F", true);
            addDemoComment("Sunny_path", "Hugs from Brazil!", false);
            addDemoComment("Tidewave", "Liiiiiiiit!!!", false);
            addDemoComment("Kestrel", "In luv \u2764\ufe0f", false);
            addDemoComment("Zuzu", "Yasss!", true);
            addDemoComment("Brambles", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", false);
            addDemoComment("Orbit_jay", "\uD83D\uDD25\uD83D\uDD25", false);
            addDemoComment("Velvet_moth", "\uD83D\uDC10\uD83D\uDC10\uD83D\uDC10", true);
            addDemoComment("Cobalt", "Waiting for MAY! \uD83D\uDE0D", true);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible)
    {
        // The comment input row is visible only while the soft keyboard is up, and it disappears
        // as soon as the keyboard closes.
        if (isVisible)
        {
            commentRow.setVisibility(View.VISIBLE);
        }
        else
        {
            commentRow.setVisibility(View.GONE);
        }
    }

    /**
     * Item count and bound data come straight from the outer comments list, one row per comment in
     * list order.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder>
    {
        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position)
        {
            holder.bindComment(comments.get(position));
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The inflater is the one saved in onCreateView; rows are inflated unattached so the
            // RecyclerView can add them itself.
            View v = layoutInflater.inflate(com.veltavo.gherbo.R.layout.row_comment
                    , parent
                    , false);
            return new CommentViewHolder(v);
        }

        @Override
        public int getItemCount()
        {
            return comments.size();
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(com.veltavo.gherbo.R.id.username)
        TextView username;

        @BindView(com.veltavo.gherbo.R.id.comment_text)
        TextView commentText;

        @BindView(com.veltavo.gherbo.R.id.member_icon)
        ImageView memberIcon;

        public CommentViewHolder(View itemView)
        {
            super(itemView);
            // ButterKnife fills the three @BindView fields through the generated binding class;
            // this has to happen before the typefaces are set on those fields below.
            ButterKnife.bind(this, itemView);
            username.setTypeface(boldTypeface);
            commentText.setTypeface(lightTypeface);
        }

        private void bindComment(Comment comment)
        {
            username.setText(comment.getUser().getName());
            commentText.setText(comment.getMessage());

            // Holders are recycled, so the icon is shown or hidden on every bind.
            if (comment.getUser().isMember())
            {
                memberIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                memberIcon.setVisibility(View.GONE);
            }
        }
    }

    private class ClockTask extends TimerTask
    {
        @Override
        public void run()
        {
            // run executes on the Timer's own thread, so the view update is posted to the UI
            // thread rather than done here.
            getActivity().runOnUiThread(MusicLiveStreamFragment.this::updateCountdown);
        }
    }
}
