/*
 * Shows a stadium seating image with pins that mark where attendees sit, or which sections a
 * merchant covers, and lets the user tap a pin to see who is there. onCreateView reads the event,
 * status and merchant from the arguments and starts background tasks for the seat image, the
 * section-to-coordinate map and, when there is no merchant, the grouped attendee lists. The
 * seating and attendee tasks can finish in either order, so each one checks whether the other has
 * already run, and the later one builds the pins, which need both coordinates and usersBySection.
 * If the current user isn't cached locally, a further task fetches the user and their status and
 * then finishes the pin build. PinTouchListener maps taps into image coordinates, selects the
 * nearest pin within a radius and places a card over it; clicking the card opens a section list or
 * a profile.
 */
package com.veltavo.android.join;

import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.veltavo.android.model.Event;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Merchant;
import com.veltavo.android.model.User;
import com.veltavo.android.model.UserCluster;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.stadium.StadiumSectionActivity;
import com.veltavo.android.stadium.StadiumUserCard;
import com.veltavo.android.ui.PinImageView;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.gherbo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StadiumFragment extends Fragment {

	private static final String TAG = StadiumFragment.class.getSimpleName();

	/* Event being shown. */
	private Event event;
	/**
	 * When set, pins mark this merchant's sections instead of attendees, and attendees are never
	 * loaded.
	 */
	private Merchant merchant;
	/**
	 * The current user's status for this game; its section places that user's pin. It starts from
	 * the arguments and is overwritten by fillPins and UserStatusTask.
	 */
	private com.veltavo.android.model.Status gameStatus;

	/* Callback functions for stadium map event */
	private StadiumCallback callback;

	/* Referrence to API access */
	private MySeatApiClient apiClient;
	/* Asynchronous tasks to download/upload info */
	private ImageTask imageTask;
	/**
	 * Each task field is non-null only while its task is pending: onPostExecute clears it, the
	 * load methods use it to avoid starting duplicates, and onDestroy cancels whatever is still
	 * set.
	 */
	private SeatingTask seatingTask;
	private AttendeesTask attendeesTask;
	private UserStatusTask userStatusTask;


	/**
	 * Receives the grouped users as soon as the attendees load, before the pins are drawn.
	 */
	public static interface StadiumCallback {
		public void onUsersLoaded(Map<String, List<User>> usersBySection);
	}

	/**
	 * The callback is stored on this instance, not in the Bundle, so a fragment rebuilt from its
	 * arguments alone has none; every use checks it for null.
	 */
	public static StadiumFragment newInstance(Event event, Merchant merchant,
			com.veltavo.android.model.Status gameStatus, StadiumCallback callback) {
		StadiumFragment stadiumFragment = new StadiumFragment();

		Bundle args = new Bundle();
		args.putParcelable("event", event);
		args.putParcelable("user_game_status", gameStatus);
		args.putParcelable("merchant", merchant);

		stadiumFragment.setArguments(args);
		stadiumFragment.callback = callback;
		return stadiumFragment;
	}

	/**
	 * A null merchant makes the fragment load and pin attendees.
	 */
	public static StadiumFragment newInstanceWithoutMerchant(Event event,
			com.veltavo.android.model.Status gameStatus, StadiumCallback callback) {
		return newInstance(event, null, gameStatus, callback);
	}

	/* The attending users, grouped by relationship */
	private Map<String, List<User>> usersBySection;
	/* Provides the coordinates of each section of the stadium */
	private Map<String, Pair<Integer, Integer>> coordinates;
	/**
	 * Its height is the basis for converting between view and image coordinates, so taps are only
	 * mapped after this is set.
	 */
	private Image image;

	/**
	 * Only an event of type "game" that has a game gets an image. Otherwise, or on an API error,
	 * the result is null and the loading bar stays visible.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Image> {

		@Override
		protected Image doInBackground(Void... nothing) {
			Image result = null;
			try {
				if (event.getType().equals("game") && event.getGame() != null) {
					MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getActivity(), this);
					result = client.getSeatingImage(event.getGame());
				}
			} catch (MySeatApiException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Image result) {
			imageTask = null;
			if (isCancelled()) {
				return;
			}

			imageTask = null;

			if (result != null) {
				loadingBar.setVisibility(View.GONE);
				pinView.setVisibility(View.VISIBLE);
				image = result;
				pinView.setImageBitmap(image.getBitmap(), null, 1.2f, 2.8f);
				pinView.zoomTo(1.2f, 1L);
				pinView.setOriginalImage(image);
			}
		}
	}

	/**
	 * The first element holds users keyed by group ("friends", "follows", "others", "privates").
	 * An event with a positive id fetches its own users. Otherwise a game with a positive id
	 * fetches game users, with null memories. If neither applies, the result is null.
	 */
	private class AttendeesTask extends AsyncTask<Void, Void, Pair<Map<String, List<User>>, List<Memory>>> {
		@Override
		protected Pair<Map<String, List<User>>, List<Memory>> doInBackground(Void... nothing) {
			Pair<Map<String, List<User>>, List<Memory>> result = null;
			try {
				if (event.getId() > 0l) {	// Event already exists in our Corpus
					MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getActivity(), this);
					result = client.fetchEventUsers(event);
				} else if (event.getGame() != null && event.getGame().getId() > 0l) {
					// Otherwise fetch the users of the event's game
					MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getActivity(), this);
					Map<String, List<User>> users = client.fetchGameUsers(event.getGame());
					result = new Pair<Map<String, List<User>>, List<Memory>>(users, null);
				}
			} catch (MySeatApiException e) {
				Log.e(TAG, "Error while requesting users, nothing to display.");
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Pair<Map<String, List<User>>, List<Memory>> result) {
			attendeesTask = null;
			if (isCancelled()) {
				return;
			}

			// seatingTask is cleared in SeatingTask.onPostExecute, so a null or finished task here
			// means its post-execute step has already run, and this task must draw the pins.
			if (result != null) {
				usersBySection = result.first;

				if (callback != null) {
					callback.onUsersLoaded(usersBySection);
				}
				// If the seatingTask is already done, then just fill the pins,
				// otherwise the seating task will fill them.
				if (seatingTask == null || seatingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					Log.v(TAG, "stadiumSeatingTask is already done, trigger the filling.");
					fillPins();
				}
			} else {
				Log.e(TAG, "Error fetching users. User probably lost data connection");
			}
		}
	}

	/**
	 * The result starts as an empty map, so a non-game event or an API error yields an empty map
	 * rather than null; pins are still built, but no section matches, so none are placed.
	 */
	private class SeatingTask extends AsyncTask<Void, Void, Map<String, Pair<Integer, Integer>>> {
		@Override
		protected Map<String, Pair<Integer, Integer>> doInBackground(Void... nothing) {
			Map<String, Pair<Integer, Integer>> result = new HashMap<>();
			try {
				if (event.getType().equals("game") && event.getGame() != null) {
					MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getActivity(), this);
					// The {section label -> (x, y) coordinate} pairs
					result = client.getStadiumSeating(event.getGame());
				}
			} catch (MySeatApiException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Pair<Integer, Integer>> result) {
			seatingTask = null;

			if (isCancelled()) {
				return;
			}

			if (result != null) {
				coordinates = result;
				pinView.setCoordinates(coordinates);

				// The merchant path doesn't wait for attendees, because none are requested when a
				// merchant is set.
				if (merchant != null) {
					fillMerchantPins();
				} else {
					// If the attendeesTask is already done, then just fill the pins.
					if (attendeesTask == null || attendeesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						Log.v(TAG, "attendeesTask is already done, trigger the filling.");
						fillPins();
					}
				}
			} else {
				Log.e(TAG, "Error fetching stadium seating, user probably lost data connection");
			}
		}
	}

	/**
	 * Builds one UserCluster per distinct coordinate. Users whose sections share an (x, y) point,
	 * or who sit in the same section, merge into one pin. Users are added in the order friends,
	 * follows, others, privates, then the current user, so a cluster's first user follows that
	 * priority.
	 */
	private void fillPins() {
		if (usersBySection == null) {
			return;
		}


		// Group the users into one pin per section coordinate
		String[] keys = new String[] { "friends", "follows", "others" };
		// android.util.Pair compares both members in equals and hashCode, so sections with the
		// same point map to one cluster.
		Map<Pair<Integer, Integer>, UserCluster> pinMap = new HashMap<>();

		// iterating this way makes sure privates are last
		for (String key : keys) {
			List<User> users = usersBySection.get(key);
			if (users != null && !users.isEmpty()) {
				addUsersToPins(users, pinMap);
			}
		}
		List<User> privates = usersBySection.get("privates");
		if (privates != null && !privates.isEmpty()) {
			addUsersToPins(privates, pinMap);
		}

		List<User> currentUser = new ArrayList<>();
		if (apiClient.isLoggedIn()) {
			User user = apiClient.getCurrentUser();
			// If a status fetch is already pending, the code falls through: pins are drawn now
			// without the current user, and the pending task redraws later with the map it was
			// given.
			if (user == null) {
				// The current user isn't available locally; fetch it and its status,
				// the task finishes filling the pins.
				if (userStatusTask == null) {
					userStatusTask = new UserStatusTask(apiClient.getUserId(), pinMap);
					userStatusTask.execute();
					// The task finishes the rest of the work: the "current" entry, the pin list
					// and the listeners.
					return;
				}
			} else {
				// The status is re-read from the arguments on each fill, and a user without a
				// status gets no pin.
				user.setUserGameStatus(gameStatus = getArguments().getParcelable("user_game_status"));
				if (user.getUserGameStatus() != null) {
					currentUser.add(user);
					addUsersToPins(currentUser, pinMap);
				}
			}
		}
		// "current" holds zero or one user and travels with the whole map when a section screen is
		// opened.
		usersBySection.put("current", currentUser);
		pins = new ArrayList<>();
		pins.addAll(pinMap.values());

		// A new listener is created each time the pins are filled.
		PinTouchListener listener = new PinTouchListener();
		pinView.setOnTouchListener(listener);
		pinView.setLocalTouchListener(listener);

		// Invalidating after setPins forces a redraw with the new clusters.
		pinView.setPins(pins);
		pinView.invalidate();
	}

	/**
	 * Creates an empty cluster for each merchant section found in the coordinates. Sections are
	 * lower-cased to match the seating keys, unknown sections are skipped and repeated sections
	 * collapse into one pin.
	 */
	private void fillMerchantPins() {
		if (merchant == null) {
			return;
		}

		Map<Pair<Integer, Integer>, UserCluster> pinMap = new HashMap<>();
		for (String level : merchant.getSections()) {
			level = level.toLowerCase(Locale.CANADA);
			Pair<Integer, Integer> coordinates2 = coordinates.get(level);
			if (coordinates2 != null) {
				UserCluster userCluster = pinMap.get(coordinates2);
				if (userCluster == null) {
					userCluster = new UserCluster(coordinates2.first, coordinates2.second);
				}
				pinMap.put(coordinates2, userCluster);
			}
		}

		// Pin the current user on the merchant
		if (gameStatus != null && gameStatus.getSection() != null) {
			Pair<Integer,Integer> coordinates2 = coordinates.get(gameStatus.getSection().toLowerCase(Locale.CANADA));
			UserCluster userCluster = pinMap.get(coordinates2);
			if ( coordinates2 != null && userCluster == null ) {
				userCluster = new UserCluster(coordinates2.first, coordinates2.second);
				// add the current user
				userCluster.addUser(MySeatApiClient.getInstance(getActivity()).getUserOrNull());
				pinMap.put(coordinates2, userCluster);
			}
		}

		pins = new ArrayList<>();
		pins.addAll(pinMap.values());
		pinView.setPins(pins);
		pinView.invalidate();
	}

	/**
	 * Each user must carry a status with a section. A user whose section has no coordinates is
	 * dropped. For example, "A12" and "a12" both lower-case to "a12" and land in one cluster.
	 */
	private void addUsersToPins(List<User> users, Map<Pair<Integer, Integer>, UserCluster> pinMap) {
		for (User user : users) {
			// Locale.CANADA matches the other lookups, so the same label always yields the same
			// key.
			String sectionLabel = user.getUserGameStatus().getSection().toLowerCase(Locale.CANADA);
			Pair<Integer, Integer> coordinates2 = coordinates.get(sectionLabel);

			if (coordinates2 != null) {
				UserCluster userCluster = pinMap.get(coordinates2);
				if (userCluster == null) {
					userCluster = new UserCluster(coordinates2.first, coordinates2.second);
				}
				userCluster.addUser(user);
				pinMap.put(coordinates2, userCluster);
			}
		}
	}

	/**
	 * The card shown over the selected pin; selectedPin is the cluster behind it and is read when
	 * the card is clicked.
	 */
	private LinearLayout pinBox;
	private UserCluster selectedPin;

	/**
	 * The clusters last handed to pinView; nearestPin searches this list.
	 */
	private List<UserCluster> pins;

	private void loadImage() {
		imageTask = new ImageTask();
		imageTask.execute((Void[]) null);
	}

	/**
	 * The guard allows only one pending fetch. Once it finishes the field is null again, so a
	 * later call fetches again.
	 */
	private void loadSeating() {
		if (seatingTask == null) {
			seatingTask = new SeatingTask();
			seatingTask.execute((Void[]) null);
		}
	}

	/**
	 * Public so callers can reload attendees; a call is ignored while a fetch is pending.
	 */
	public void loadAttendees() {
		if (attendeesTask == null) {
			attendeesTask = new AttendeesTask();
			attendeesTask.execute((Void[]) null);
		}
	}

	private PinImageView pinView;

	private ProgressBar loadingBar;
	/**
	 * Selects the pin nearest to a tap on the stadium image.
	 * A tap is ignored if the image moved or zoomed between press and release.
	 */
	public class PinTouchListener implements View.OnTouchListener {

		/* Rect of the image in the image view coordinates */
		private RectF lastRect;

		/**
		 * s converts view pixels to original image pixels, using height for both axes. For
		 * example, an image 2000 high, a view 1000 high and scale 1 give s = 2, so a tap 150 px
		 * right of the bitmap's left edge maps to image x 300.
		 */
		private Pair<Float, Float> viewToImage(float x, float y) {
			float scale = pinView.getScale();
			// scale factor from original image to view (independent of zoom)
			float s = image.getHeight() / (float)pinView.getHeight() / scale;
			RectF bounds = pinView.getBitmapRect();
			x = (x - bounds.left) * s;
			y = (y - bounds.top) * s;
			return new Pair<>(x,y);
		}
		/**
		 * The inverse of viewToImage: with s = 2 and the bitmap's left edge at 40, image x 300
		 * maps back to view x 190.
		 */
		private Pair<Float, Float> imageToView(float x, float y) {
			float scale = pinView.getScale();
			// scale factor from original image to view (independent of zoom)
			float s = image.getHeight() / (float)pinView.getHeight() / scale;
			RectF bounds = pinView.getBitmapRect();
			x = x / s + bounds.left;
			y = y / s + bounds.top;
			return new Pair<>(x,y);
		}

		/**
		 * An exact float comparison, so any pan or zoom between press and release changes the rect
		 * and the tap is dropped.
		 */
		private boolean rectsEqual(RectF r1, RectF r2) {
			boolean top = r1.top == r2.top;
			boolean right = r1.right == r2.right;
			boolean bottom = r1.bottom == r2.bottom;
			boolean left = r1.left == r2.left;
			return top && right && bottom && left;
		}

		/**
		 * A linear scan seeded with the first pin; on a tie the earlier pin wins.
		 */
		private UserCluster nearestPin(float x, float y) {
			if (pins == null || pins.isEmpty()) {
				return null;
			}

			UserCluster nearest = pins.get(0);
			float nd = nearest.distanceTo(x, y);
			for (UserCluster pin : pins) {
				float d = pin.distanceTo(x, y);
				if (d < nd) {
					nearest = pin;
					nd = d;
				}
			}
			return nearest;
		}

		private void hidePinBox() {
			selectedPin = null;
			pinBox.setVisibility(View.GONE);
		}

		/**
		 * Sets top/left margins in the frame. With a view 1000 wide and a card 300 wide, a pin at
		 * x 500 (under 700) puts the card's left edge at 496, extending right; a pin at x 800 puts
		 * it at 504, so the card ends at 804. Vertically, the card starts 4 px above the pin if it
		 * fits below, else its bottom sits on the pin.
		 */
		public void positionPinBox(UserCluster pin) {
			if (pin == null) {
				return;
			}

			Pair<Float,Float> imgCoords = imageToView(pin.getX(), pin.getY());
			int imgX = Math.round(imgCoords.first);
			int imgY = Math.round(imgCoords.second);

			final int pinViewWidth = pinView.getWidth();
			final int pinViewHeight = pinView.getHeight();
			final int pinBoxWidth = pinBox.getWidth();
			final int pinBoxHeight = pinBox.getHeight();

			final int offsetPx = 4;

			if (imgX < pinViewWidth - pinBoxWidth) { // pin is on left side, put box to right
				imgX -= offsetPx;
			} else { // pin is on right side, put box to left
				imgX -= pinBoxWidth - offsetPx;
			}

			if (imgY < pinViewHeight - pinBoxHeight) {
				imgY -= offsetPx;
			}
			else {
				imgY -= pinBoxHeight;
			}

			// Copying the card's current params keeps its width and height; only the margins and
			// gravity change.
			ViewGroup.MarginLayoutParams pbLayoutParams =
					new ViewGroup.MarginLayoutParams(pinBox.getLayoutParams());
			pbLayoutParams.setMargins(imgX, imgY, 0, 0);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(pbLayoutParams);
			frameParams.gravity = Gravity.TOP;
			pinBox.setLayoutParams(frameParams);
		}

		/**
		 * The card is bound and shown before it is positioned.
		 */
		private void selectPin(UserCluster pin) {
			pinView.setMovingPin(pin);
			selectedPin = pin;

			StadiumUserCard pbuc = new StadiumUserCard(getActivity(), pinBox);
			pbuc.bindUsers(pin.getUsers());
			pinBox.setVisibility(View.VISIBLE);
			positionPinBox(pin);
		}

		/**
		 * Always returns false, so the view still receives every event for its own pan and zoom
		 * handling.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (pinView.getBitmapRect() != null) {
					lastRect = new RectF(pinView.getBitmapRect());
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pinView.getBitmapRect() == null || lastRect == null) {
					return false;
				}
				if (!rectsEqual(pinView.getBitmapRect(), lastRect)) {
					return false;
				}
				Pair<Float,Float> imgCoords = viewToImage(event.getX(), event.getY());
				float x = imgCoords.first;
				float y = imgCoords.second;

				UserCluster nearest = nearestPin(x, y);
				if (nearest != null) {
					// x and y are already in image pixels, so the 50 limit is measured on the
					// original image; a farther tap hides the card.
					if (nearest.distanceTo(x, y) < 50) {
						selectPin(nearest);
					} else {
						hidePinBox();
					}
				}
				break;
			}

			return false;
		}
	}

	/**
	 * More than one user opens the section screen with the whole user map and the first user's
	 * section. A single user with a relationship opens their profile through the activity, so the
	 * result with code 42 goes to the activity. Otherwise the card is hidden.
	 */
	private void onPinBoxClick(View v) {
		if (selectedPin.getUserCount() > 1) {
			Intent intent = new Intent(getActivity(), StadiumSectionActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("user_map", (Serializable) usersBySection);
			intent.putExtras(args);
			intent.putExtra("section", selectedPin.getUsers().get(0).getUserGameStatus().getSection());
			startActivity(intent);
		} else if (selectedPin.getUsers().get(0).getRelationship() != null) {
			Intent intent = new Intent(getActivity(), UserProfileActivity.class);
			intent.putExtra("user", (Parcelable) selectedPin.getUsers().get(0));
			getActivity().startActivityForResult(intent, 42);
		} else {
			pinBox.setVisibility(View.GONE);
		}
	}



	/**
	 * Carries the pin map built by fillPins. It fetches the current user, then that user's status
	 * for the event's game, and finishes the pin build with them.
	 */
	private class UserStatusTask extends AsyncTask<Void, Void, Pair<User, com.veltavo.android.model.Status>> {


		private Map<Pair<Integer, Integer>, UserCluster> pins;


		public UserStatusTask(long userId, Map<Pair<Integer, Integer>, UserCluster> pinMap) {
			pins = pinMap;
		}

		@Override
		protected Pair<User, com.veltavo.android.model.Status> doInBackground(Void... args) {
			try {
				User user = MySeatApiClient.getInstanceWithTask(getActivity(), this).getUserOrNull();
				if (user == null) {
					return null;
				}
				com.veltavo.android.model.Status status = MySeatApiClient.getInstanceWithTask(getActivity(), this).getUserGameStatus(user.getId(), event.getGame());
				return new Pair<User, com.veltavo.android.model.Status>(user, status);
			} catch (MySeatApiException e) {
				Log.e(TAG, e.getMessage());
				return null;
			}
		}

		@Override
		public void onPostExecute(Pair<User, com.veltavo.android.model.Status> pair) {
			// Cleared before anything else, so a later fillPins can start a new fetch even if this
			// one failed.
			userStatusTask = null;

			if (isCancelled() || pair == null) {
				return;
			}

			gameStatus = pair.second;
			User user = pair.first;
			user.setUserGameStatus(pair.second);

			List<User> currentUserList = new ArrayList<>();
			if (user.getUserGameStatus() != null) {
				currentUserList.add(user);
				addUsersToPins(currentUserList, pins);
			}
			// usersBySection is non-null here, because only fillPins starts this task, after its
			// null check.
			usersBySection.put("current", currentUserList);

			// Qualified, because the task's own pins field (the map) hides the fragment's list.
			StadiumFragment.this.pins = new ArrayList<>();
			StadiumFragment.this.pins.addAll(pins.values());

			PinTouchListener listener = new PinTouchListener();
			pinView.setOnTouchListener(listener);
			pinView.setLocalTouchListener(listener);
			pinView.setPins(StadiumFragment.this.pins);
			pinView.invalidate();

		}

	}

	/**
	 * The views are looked up before any task starts, because each task's onPostExecute touches
	 * pinView or loadingBar. Arguments are required; a missing "onlyGreenPins" reads as false.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stadium, container, false);
		Bundle bundle = getArguments();
		Event event = bundle.getParcelable("event");
		this.event = event;
		boolean onlyGreenPins = bundle.getBoolean("onlyGreenPins");
		apiClient = MySeatApiClient.getInstance(getActivity());
		// In case a Status already exists for the current user
		com.veltavo.android.model.Status gameStatus = bundle.getParcelable("user_game_status");
		this.gameStatus = gameStatus;

		merchant = (Merchant)bundle.getSerializable("merchant");
		loadingBar = (ProgressBar) view.findViewById(R.id.stadium_loading);
		pinView = (PinImageView) view.findViewById(R.id.stadium_view);
		pinView.setOnlyGreenPins(onlyGreenPins);
		pinBox = (LinearLayout) view.findViewById(R.id.row_pin_box_user);

		pinBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPinBoxClick(v);
			}
		});


		/* Load the stadium map */
		loadImage();

		/* Load the section coordinates */
		loadSeating();

		/* If not merchant, display all users */
		if (merchant == null) {
			// Without a merchant, attendees are loaded; with one, SeatingTask draws merchant pins
			// alone.
			loadAttendees();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		// Cancelled tasks don't deliver results through onPostExecute, so no result reaches the
		// views of a destroyed fragment.
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}
		if (seatingTask != null) {
			seatingTask.cancel(true);
			seatingTask = null;
		}
		if (attendeesTask != null) {
			attendeesTask.cancel(true);
			attendeesTask = null;
		}
		if (userStatusTask != null) {
			userStatusTask.cancel(true);
			userStatusTask = null;
		}

		super.onDestroy();
	}
}
