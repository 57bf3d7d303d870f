// Stand-in for the cloud SDK's S3 client: records what it receives under the stub folder.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.CloudStubFolder;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Objects go to {@code s3/<bucket>/<key>} with their metadata in {@code s3-metadata/<bucket>/<key>.json}; an open
 * multipart upload is the folder {@code s3-uploads/<uploadId>/} (its bucket, key and metadata in
 * {@code upload.json}, each part in {@code <partNumber>.part}). As the service does, an upload id that is unknown
 * or names another bucket or key answers 404, and a part missing or with another ETag on complete answers 400.
 * A part's ETag is the hex MD5 of its bytes.
 */
class AmazonS3Client implements AmazonS3 {
    private static final String UPLOAD_INFO = "upload.json";
    private static final String PART = ".part";

    /**
     * What {@code upload.json} holds.
     */
    static class Upload {
        public String bucketName;
        public String key;
        public ObjectMetadata objectMetadata;
    }

    @Override
    public void putObject(PutObjectRequest request) {
        // Any bucket name is taken and its folder made on demand, while the service answers 404
        // NoSuchBucket for a bucket that does not exist.
        final Path object = CloudStubFolder.resolve("s3", request.getBucketName(), request.getKey());
        try (InputStream in = request.getInputStream()) {
            Files.createDirectories(object.getParent());
            Files.copy(in, object, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SdkClientException("Unable to store object " + object, e);
        }
        writeMetadata(request.getBucketName(), request.getKey(), request.getMetadata(), object);
    }

    @Override
    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        final Upload upload = new Upload();
        upload.bucketName = request.getBucketName();
        upload.key = request.getKey();
        upload.objectMetadata = request.getObjectMetadata();
        final String uploadId = UUID.randomUUID().toString();
        CloudStubFolder.writeJson(CloudStubFolder.resolve("s3-uploads", uploadId, UPLOAD_INFO), upload);
        return new InitiateMultipartUploadResult(uploadId);
    }

    @Override
    public UploadPartResult uploadPart(UploadPartRequest request) {
        final Path dir = openUpload(request.getBucketName(), request.getKey(), request.getUploadId());
        final byte[] part;
        try (RandomAccessFile file = new RandomAccessFile(request.getFile(), "r")) {
            part = new byte[(int) Math.min(request.getPartSize(),
                    Math.max(0, file.length() - request.getFileOffset()))];
            file.seek(request.getFileOffset());
            file.readFully(part);
        } catch (IOException e) {
            throw new SdkClientException("Unable to read part from " + request.getFile(), e);
        }
        // Any part number is stored, while the service refuses numbers outside 1 to 10000.
        CloudStubFolder.write(dir.resolve(request.getPartNumber() + PART), part);
        return new UploadPartResult(new PartETag(request.getPartNumber(), md5(part)));
    }

    @Override
    public List<PartETag> listParts(ListPartsRequest request) {
        final Path dir = openUpload(request.getBucketName(), request.getKey(), request.getUploadId());
        // Every part comes back in one list, while the SDK's listParts returns a PartListing page
        // of at most 1000 parts by default.
        try (Stream<Path> files = Files.list(dir)) {
            final List<PartETag> parts = new ArrayList<>();
            for (Path part : files.filter(p -> p.toString().endsWith(PART)).collect(Collectors.toList())) {
                final String name = part.getFileName().toString();
                parts.add(new PartETag(Integer.parseInt(name.substring(0, name.length() - PART.length())),
                        md5(Files.readAllBytes(part))));
            }
            parts.sort(Comparator.comparingInt(PartETag::getPartNumber));
            return parts;
        } catch (IOException e) {
            throw new SdkClientException("Unable to list parts under " + dir, e);
        }
    }

    @Override
    public void completeMultipartUpload(CompleteMultipartUploadRequest request) {
        final Path dir = openUpload(request.getBucketName(), request.getKey(), request.getUploadId());
        final Path object = CloudStubFolder.resolve("s3", request.getBucketName(), request.getKey());
        try {
            // Only presence and ETag are checked here; the service also refuses parts not in
            // ascending order and parts other than the last that are under 5 MiB.
            for (PartETag tag : request.getPartETags()) {
                final Path part = dir.resolve(tag.getPartNumber() + PART);
                if (!Files.exists(part) || !md5(Files.readAllBytes(part)).equals(tag.getETag())) {
                    throw new AmazonServiceException("InvalidPart: part " + tag.getPartNumber()
                            + " was not uploaded or has another ETag", 400);
                }
            }
            Files.createDirectories(object.getParent());
            try (OutputStream out = Files.newOutputStream(object)) {
                for (PartETag tag : request.getPartETags()) {
                    Files.copy(dir.resolve(tag.getPartNumber() + PART), out);
                }
            }
        } catch (IOException e) {
            throw new SdkClientException("Unable to join the parts into " + object, e);
        }
        writeMetadata(request.getBucketName(), request.getKey(),
                CloudStubFolder.readJson(dir.resolve(UPLOAD_INFO), Upload.class).objectMetadata, object);
        delete(dir);
    }

    @Override
    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        delete(openUpload(request.getBucketName(), request.getKey(), request.getUploadId()));
    }

    /**
     * The folder of an open upload of this bucket and key, or the service's 404.
     */
    private static Path openUpload(String bucketName, String key, String uploadId) {
        final Path dir = CloudStubFolder.resolve("s3-uploads", uploadId);
        final Path info = dir.resolve(UPLOAD_INFO);
        if (Files.exists(info)) {
            final Upload upload = CloudStubFolder.readJson(info, Upload.class);
            if (upload.bucketName.equals(bucketName) && upload.key.equals(key)) {
                return dir;
            }
        }
        throw new AmazonServiceException("NoSuchUpload: the specified upload does not exist: " + uploadId, 404);
    }

    /**
     * The given user metadata, with the content length of what was stored.
     */
    private static void writeMetadata(String bucketName, String key, ObjectMetadata given, Path object) {
        // Only the stored length and the user metadata are kept; other given headers, such as the
        // content type, are dropped, while S3 keeps them.
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(object.toFile().length());
        metadata.setUserMetadata(given == null ? null : given.getUserMetadata());
        CloudStubFolder.writeJson(CloudStubFolder.resolve("s3-metadata", bucketName, key + ".json"), metadata);
    }

    private static void delete(Path dir) {
        try {
            FileUtils.deleteDirectory(dir.toFile());
        } catch (IOException e) {
            throw new SdkClientException("Unable to delete " + dir, e);
        }
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new SdkClientException("No MD5 digest", e);
        }
    }
}
