/*
 * Uploads a file or a byte array to an S3-compatible object store at the server endpoint, and
 * returns a public URL for the stored object, or null on failure. The shared instance builds an S3
 * client in init from the application's key and secret, plus a TransferUtility over that client.
 * upload(File) goes through TransferUtility and waits on a latch for its listener's outcome, while
 * the byte-array overload calls putObject directly. Both put objects under a per-user folder taken
 * from getUser_2().getId(), mark them public-read and set a content type from FileContentType.
 */
package com.elvator.dmaudioeditor.utils;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BsYun {
    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    private static BsYun instance;
    private String bucketName;
    /**
     * Also the prefix of every returned URL, which is built as endpoint/bucket/objectKey.
     */
    private static final String endPoint = HttpMethods.SERVER;
    private static final String MARKET_STORAGE_DIR = "DMAudioEditor/ai_music_upload/";

    /**
     * The first call creates the instance with a fixed bucket; later calls return that same
     * object.
     */
    public static BsYun getInstance() {
        if(instance == null) {
            instance = new BsYun("dmmarket");
        }
        return instance;
    }

    public BsYun(String bucketName) {
        this.bucketName = bucketName;
        init();
    }

    public void init() {
        String key = AEApplication.getInstance().getBsyApiKey();
        String lastPart = AEApplication.getInstance().getBsyApiSecret();

        AWSCredentials credentials = new BasicAWSCredentials(key, lastPart);
        //初始化 S3 客户端，手动指定区域
        s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1));

        // Sends requests to the server address rather than to the default host for the region
        // given above.
        s3Client.setEndpoint(endPoint);

        // Built after setEndpoint so that transfers use the same endpoint and credentials as the
        // direct putObject path.
        transferUtility = TransferUtility.builder()
                .context(AEApplication.getInstance())
                .s3Client(s3Client)
                .build();
    }

    public String upload(File file) {
        return upload(file, null);
    }

    /**
     * Returns null for a missing or unreadable file before any network work.
     */
    public String upload(File file, ProgressListener progressListener) {
        if(file == null || !file.exists()) {
            return null;
        }
        if (!file.canRead()) {
            return null;
        }
        String fileName = file.getName();
        // lastIndexOf keeps only the final suffix: "a.b.mp3" gives name "a.b" and ext ".mp3", so
        // the key becomes "DMAudioEditor/ai_music_upload/42/a.b.mp3" for user 42.
        int index = fileName.lastIndexOf(".");
        String ext = null;
        if (fileName.contains(".")) {
            ext = fileName.substring(index);
            fileName = fileName.substring(0, index);
        }
        if (Fusion.isEmpty(ext)) {
            ext = FileContentType.mp3.getExt();
        }
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        int user_id=AEApplication.getInstance().getUser_2().getId();
        String target = fileName + ext;
        target = MARKET_STORAGE_DIR + user_id +"/"+ target;

        try {
            AtomicReference<String> resultUrl = new AtomicReference<>(null);
            AtomicReference<Exception> uploadException = new AtomicReference<>(null);
            CountDownLatch latch = new CountDownLatch(1);

            // target is reassigned above, so the anonymous listener needs this copy, which is
            // never reassigned, to capture the key.
            String objTarget = target;

            // 创建元数据
            ObjectMetadata metadata = new ObjectMetadata();
            // 设置 Content-Type
            metadata.setContentType(FileContentType.findContentType(ext));

            TransferObserver transferObserver = transferUtility.upload(
                    bucketName,
                    objTarget,
                    file,
                    metadata,
                    CannedAccessControlList.PublicRead
            );

            // The latch has count 1, so whichever of COMPLETED, FAILED, CANCELED or onError fires
            // first releases the waiting thread; later countDown calls have no effect.
            TransferListener transferListener = new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        // The timestamp query differs on each upload, so re-uploading the same key
                        // yields a new URL.
                        resultUrl.set(endPoint + "/" + bucketName + "/" + objTarget + "?"+System.currentTimeMillis());
                        latch.countDown();
                    } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                        uploadException.set(new Exception("上传失败，状态: " + state));
                        latch.countDown();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Progress is passed on only when the total size is known (bytesTotal above
                    // 0).
                    if (progressListener != null && bytesTotal > 0) {
                        ProgressEvent progressEvent = new ProgressEvent(bytesCurrent);
                        progressEvent.setBytesTransferred(bytesCurrent);
                        progressListener.progressChanged(progressEvent);
                    }
                }

                @Override
                public void onError(int id, Exception ex) {
                    uploadException.set(ex);
                    latch.countDown();
                }
            };

            transferObserver.setTransferListener(transferListener);

            // Blocks the calling thread for up to 60 minutes; on timeout it returns null and does
            // not cancel the transfer.
            boolean finished = latch.await(60, TimeUnit.MINUTES);
            if (!finished) {
                Log.e("BsYun", "上传超时");
                return null;
            }

            // An error recorded by the listener takes precedence, so a failed transfer returns
            // null even though resultUrl may have been set.
            if (uploadException.get() != null) {
                Log.e("BsYun", "上传失败", uploadException.get());
                return null;
            }

            return resultUrl.get();
        } catch (Exception e) {
            Log.e("BsYun", "上传异常", e);
        }
        return null;
    }

    /**
     * Example: bucketDir "x/", nameBefor "a", nameAppend "v2", fileExt "wav" and user 42 give the
     * key "x/42/a_v2.wav". bucketDir is joined without a separator, so it must end with "/".
     */
    public String upload(String bucketDir, String nameBefor, String nameAppend, byte[] data, long length, String fileExt) {
        InputStream stream = null;
        try {
            if (Fusion.isEmpty(fileExt)) {
                fileExt = FileContentType.mp3.getExt();
            }
            if (!fileExt.startsWith(".")) {
                fileExt = "." + fileExt;
            }
            String target = AEApplication.getInstance().getUser_2().getId()+"/"+(Fusion.isEmpty(nameAppend) ? nameBefor + fileExt : nameBefor + "_" + nameAppend + fileExt);
            target = bucketDir + target;
            InputStream in = (stream = new ByteArrayInputStream(data));
            // 创建上传Object的Metadata
            ObjectMetadata metadata = new ObjectMetadata();
            // 设置ContentLength
            metadata.setContentLength(length);

            // 设置ContentType
            metadata.setContentType(FileContentType.findContentType(fileExt));

            metadata.addUserMetadata("key-foo","value_bar");

            PutObjectRequest putRequest = new PutObjectRequest(bucketName, target, in, metadata);

            // 设置读写权限
            putRequest.setCannedAcl(CannedAccessControlList.PublicRead);

            // A synchronous call that blocks until the store replies; any exception is caught
            // below and the method returns null.
            s3Client.putObject(putRequest);

            return endPoint + "/" + bucketName + "/" + target + "?"+System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) { }
            }
        }
        return null;
    }
}
