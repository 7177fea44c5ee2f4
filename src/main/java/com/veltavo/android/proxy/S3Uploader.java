package com.veltavo.android.proxy;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.veltavo.android.model.UploadToken;

/**
 * Upload to Amazon S3 using tokens given to you by the server.
 */
public class S3Uploader  {

    private final AmazonS3Client s3Client;

    /**
     * The token's fields are passed to BasicSessionCredentials in its access key, secret key,
     * session token order, so the server must supply them in that order.
     */
    public S3Uploader(UploadToken token) {
        // Init using temporary security credentials.
    	s3Client = new AmazonS3Client(new BasicSessionCredentials(
    						token.getUploadUrl(), 
    						token.getMediaId(), 
    						token.getToken()));
    }
    
    /**
     * Runs the network call on the calling thread, so do not call it from the main thread.
     */
    public void upload(PutObjectRequest por) {
        s3Client.putObject(por);
    }
}
