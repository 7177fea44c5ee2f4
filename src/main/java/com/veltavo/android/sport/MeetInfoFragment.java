/*
 * Shows the details of the meet held by the Event passed in the "event" argument: logo, name,
 * location, date range, contacts and general info. It also sets up buttons that open the website,
 * registration and tickets links or add the meet to a calendar. onCreate reads the argument,
 * onCreateView binds it through bindEventInfo, and onResume logs the screen with the event id.
 * Each button is hidden, along with its divider where there is one, when its data is missing or
 * the meet has already started.
 */
package com.veltavo.android.sport;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Meet;
import com.veltavo.android.util.DateUtils;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MeetInfoFragment extends Fragment {
	/**
	 * Set from the arguments in onCreate; bindEventInfo reads it in onCreateView, which runs
	 * later.
	 */
	private Event event;

	/**
	 * Opens a meet link; when no app can open it, the tap does nothing.
	 */
	private void startLink(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app can open this link.
		}
	}

	private void openWebsite(Meet meet, View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(meet.getWebsite()));
		startLink(intent);
	}

	private void openRegistration(Meet meet, View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(meet.getRegistrationUrl()));
		startLink(intent);
	}

	/**
	 * Opens the calendar's insert screen, filled with the meet's start and end in milliseconds,
	 * its name, info and location, and marked busy. When no calendar app can handle it, a short
	 * toast appears.
	 */
	private void addToCalendar(Meet meet, View v) {
		Intent intent = new Intent(Intent.ACTION_INSERT).setData(
				CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
						meet.getStart().getTime())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
						meet.getEnd().getTime())
				.putExtra(CalendarContract.Events.TITLE, meet.getName())
				.putExtra(CalendarContract.Events.DESCRIPTION,
						meet.getGeneralInfo())
				.putExtra(CalendarContract.Events.EVENT_LOCATION,
						meet.getLocation())
				.putExtra(CalendarContract.Events.AVAILABILITY,
						CalendarContract.Events.AVAILABILITY_BUSY);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.no_calendar_app_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void openTickets(Meet meet, View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(meet.getTicketsInfoUrl()));
		startLink(intent);
	}

	private void bindEventInfo(View rootView) {
		ImageView eventInfoLogo = (ImageView) rootView.findViewById(R.id.event_info_logo);
		TextView eventInfoTitleText = (TextView) rootView.findViewById(R.id.event_info_title);
		TextView eventInfoLocationText = (TextView) rootView.findViewById(R.id.event_info_location);
		TextView eventInfoDateText = (TextView) rootView.findViewById(R.id.event_info_date);
		TextView contactInfoBody = (TextView) rootView.findViewById(R.id.event_info_contact_information);
		TextView generalInfoBody = (TextView) rootView.findViewById(R.id.event_info_general_information);

		View websiteButton = rootView.findViewById(R.id.event_info_btn_website);
		View registerButton = rootView.findViewById(R.id.event_info_btn_register);
		View addToCalendarButton = rootView.findViewById(R.id.event_info_btn_add_to_calendar);
		View ticketsButton = rootView.findViewById(R.id.event_info_btn_tickets);

		// Without a meet, the views keep their layout defaults and the buttons get no listeners.
		if (event.getMeet() != null) {
			Meet meet = event.getMeet();

			// Picasso loads the logo only when its URL is non-empty and fills the ImageView
			// asynchronously.
			if (meet.getLogo() != null && !meet.getLogo().equals("")) {
				Picasso.get().load(meet.getLogo())
						.into(eventInfoLogo);
			}

			eventInfoTitleText.setText(meet.getName());
			eventInfoLocationText.setText(meet.getLocation());
			eventInfoDateText.setText(
					DateUtils.formatDateRange(meet.getStart(), meet.getEnd()));

			// "N/A" stays only when there are no contacts. For example, contact A (title T, phone
			// P, empty email) followed by contact B (title U, empty phone and email) gives
			// "A\nT\nP\n\nB\nU".
			String contactInfo = "N/A";
			for (int i = 0; i < meet.getMeetContacts().size(); i++) {
				// The placeholder is dropped as soon as there is a first contact
				contactInfo = (i != 0) ? contactInfo + "\n\n" : "";

				contactInfo = contactInfo + meet.getMeetContacts().get(i).getName();

				contactInfo = contactInfo + "\n" + meet.getMeetContacts().get(i).getTitle();

				if (!meet.getMeetContacts().get(i).getPhone().equals(""))
					contactInfo = contactInfo + "\n" + meet.getMeetContacts().get(i).getPhone();
				if (!meet.getMeetContacts().get(i).getEmail().equals(""))
					contactInfo = contactInfo + "\n" + meet.getMeetContacts().get(i).getEmail();
			}
			contactInfoBody.setText(contactInfo);
			// Lets any clickable spans in the contact text react to taps.
			contactInfoBody.setMovementMethod(LinkMovementMethod.getInstance());

			generalInfoBody.setText(meet.getGeneralInfo());

			if (meet.getWebsite() != null && !meet.getWebsite().equals("")) {
				websiteButton.setOnClickListener((v) -> openWebsite(meet, v));
			} else {
				websiteButton.setVisibility(View.GONE);
				// The first divider hides when either the website or the registration button is
				// hidden.
				rootView.findViewById(R.id.event_info_first_divider).setVisibility(View.GONE);
			}

			if (meet.getRegistrationUrl() != null && !meet.getRegistrationUrl().equals("")) {
				registerButton.setOnClickListener((v) -> openRegistration(meet, v));
			} else {
				registerButton.setVisibility(View.GONE);
				rootView.findViewById(R.id.event_info_first_divider).setVisibility(View.GONE);
			}

			// Compared with the time of binding: a meet that has already started gets no calendar
			// button.
			if (meet.getStart().before(new Date())) {
				addToCalendarButton.setVisibility(View.GONE);
			} else {
				addToCalendarButton
						.setOnClickListener((v) -> addToCalendar(meet, v));
			}

			if (meet.getTicketsInfoUrl() != null && !meet.getTicketsInfoUrl().equals("")) {
				ticketsButton.setOnClickListener((v) -> openTickets(meet, v));
			} else {
				ticketsButton.setVisibility(View.GONE);
				// The second divider is tied only to the tickets button.
				rootView.findViewById(R.id.event_info_second_divider).setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments bundle must be present, and the Event is read from it under the key
		// "event".
		event = getArguments().getParcelable("event");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_meet_info, container, false);

		bindEventInfo(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Map<String, String> attributes = new HashMap<>();
		// The event_id attribute is sent only when an event was passed; the screen is tracked
		// either way.
		if (event != null) {
			attributes.put("event_id", String.valueOf(event.getId()));
		}

		Analytics.tracker.trackScreen("Meet Info", attributes);
	}
}
