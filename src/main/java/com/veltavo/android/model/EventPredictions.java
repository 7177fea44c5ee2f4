/*
 * Stores the three references exactly as given and exposes them through getters only. The lists
 * are not copied, so a change to one is seen by every holder of it.
 */
package com.veltavo.android.model;

import java.util.List;

/**
 * Holds an event with its predictions and prizes.
 */
public class EventPredictions {

	private Event event;
	private List<Prediction> predictions;
	private List<PredictionPrize> prizes;
	
	public EventPredictions(Event event, List<Prediction> predictions, List<PredictionPrize> prizes) {
		this.event = event;
		this.predictions = predictions;
		this.prizes = prizes;
	}
	
	public Event getEvent() {
		return event;
	}

	public List<Prediction> getPredictions() {
		return predictions;
	}

	public List<PredictionPrize> getPrizes() {
		return prizes;
	}
}
