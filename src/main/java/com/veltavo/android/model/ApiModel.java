package com.veltavo.android.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for API models. Optional features default to throwing UnsupportedOperationException, so
 * callers should check supportsComments before using the comment methods; subclasses override what
 * they support.
 */
public abstract class ApiModel {
	
	/**
	 * @return String endpoint of the model.
	 */
	public String getApiEndpoint() {
		// Models without an endpoint throw rather than return a placeholder path.
		throw new UnsupportedOperationException(getClass().getName() + " does not have an API endpoint");
	}
	
	/**
	 * Decode a JSON object representation of a model. 
	 * @param jsonObject JSON object to decode.
	 * @return The result of decoding the JSON object.
	 * @throws JSONException Object does not have the expected names.
	 */
	public abstract ApiModel decodeJSON(JSONObject jsonObject) throws JSONException;
	
	/**
	 * Get the ID of this object.
	 * @return long ID.
	 */
	public abstract long getId();
	
	/**
	 * @return true if the wrapped object is the same as another wrapped object; false,
	 *         otherwise.
	 */
	public abstract boolean equals(ApiModel other);
	
	/**
	 * @return true if the class supports comments API, false otherwise.
	 */
	public boolean supportsComments() {
	    // Subclasses that override the comment accessors should also return true here.
	    return false;
	}
	
	/**
	 * @return Number of comments this object has.
	 */
	public int getCommentCount() throws UnsupportedOperationException {
	    throw new UnsupportedOperationException(getClass().getName() + " does not have comments attribute.");
	}
	
	/**
	 * @param commentCount the number of comments to set.
	 */
	public void setCommentCount(int commentCount) throws UnsupportedOperationException {
	    throw new UnsupportedOperationException(getClass().getName() + " does not have comments attribute.");
	}
	
	/**
	 * @return number of likes the object has.
	 */
	public int getLikeCount() {
	    // There is no capability check for likes, so callers must know the concrete type before
	    // using any like method.
	    throw new UnsupportedOperationException(getClass().getName() + " does not support myseat likes");
	}
	
	/**
	 * @param like whether the current user likes the object.
	 */
	public void setHasLiked(boolean like) {
	    throw new UnsupportedOperationException(getClass().getName() + " does not support myseat likes");
	}
	
	/**
	 * @return true if the current user has liked the object.
	 */
	public boolean isHasLiked() {
	    throw new UnsupportedOperationException(getClass().getName() + " does not support myseat likes");
	}
	
	/**
	 * @param likeCount number of likes this object has. 
	 */
	public void setLikeCount(int likeCount) {
	    throw new UnsupportedOperationException(getClass().getName() + " does not support myseat likes");
	}
	
	/**
	 * @return List of comments to the object.
	 */
	public List<Comment> getComments() throws UnsupportedOperationException {
	    throw new UnsupportedOperationException(getClass().getName() + " does not support comments attribute.");
	}
	
	/**
	 * @param comments comments on this object.
	 */
	public void setComments(List<Comment> comments) throws UnsupportedOperationException {
	    throw new UnsupportedOperationException(getClass().getName() + " does not have comments attribute.");
	}
}
