/*
 * Stores, fetches, deletes and signs objects in an OBS bucket through the injected ObsClient, and
 * returns results as JSON with a signed GET URL. Uploads buffer the whole input in memory, build
 * the object key from an optional folder plus a generated or chunk name, then sign that key for
 * `expires` seconds. A non-chunk upload whose key has an image extension also starts a background
 * task that writes one thumbnail per configured width under a "thumbnail/" prefix; getThumbnailUrl
 * rebuilds that same key. mergeChunk expects chunks stored under "chunk/temp/" with the names
 * getChunkName builds for indexes 0 to total-1, so chunk uploads must use folder "chunk/temp" and
 * the same identifier. The storage operations wrap any failure in a BizException with code
 * BIZ_ERROR and interrupt 3.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.FileUtil;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.util.tool.core.io.IoUtil;
import com.lorrorix.lowcode.config.OceanstorConfig;
import com.lorrorix.lowcode.util.GlobalConf;
import com.obs.services.ObsClient;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.HttpMethodEnum;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.TemporarySignatureRequest;
import com.obs.services.model.TemporarySignatureResponse;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * oceanstor存储文件
 */
@Slf4j
@Component
public class OceanstorManager {

    /**
     * Progress per task id, static and so shared by every instance; a concurrent map because
     * separate requests read and write it. Entries stay until clearUploadProgress removes them.
     */
    private static final Map<String, Long> uploadProgressMap = new ConcurrentHashMap<>();

    /**
     * Client used for every put, get, delete and signing call in this class.
     */
    @Resource
    private ObsClient obsClient;


    /**
     * Supplies the list of thumbnail widths read by the background thumbnail task.
     */
    @Resource
    private OceanstorConfig oceanstorConfig;
    /**
     * Runs the thumbnail tasks, so an upload returns its result without waiting for thumbnails to
     * be written.
     */
    @Resource(name = "imageThumbnailExecutor")
    private Executor imageThumbnailExecutor;

    /**
     * 上传文件
     * @param fileName      文件名
     * @param inputStream   输入流
     * @param bucketName    数据桶
     * @param folder        文件存储路径
     * @param autoCover     是否覆盖文件名
     * @param isChunk       是否分片上传
     * @param chunkIndex    分片序号
     * @param expires       有效期
     * @return              结果
     * @throws BizException /
     */
    public JSONObject uploadFile(String fileName, InputStream inputStream, String bucketName,
                                 String folder, Boolean autoCover, Boolean isChunk,
                                 String chunkIndex, String expires) throws BizException{
        // Only filled once the upload and signing succeed; any failure throws instead of returning
        // a partial object.
        JSONObject result = new JSONObject();
        ByteArrayInputStream byteArrayInputStream = null;
        try{
            // 先读取字节数组，避免重复使用流
            byte[] fileBytes = IoUtil.readBytes(inputStream);
            // A blank folder stores the object at the bucket root; any other folder gets a
            // trailing "/" so it can be put straight in front of the name.
            if(StringUtil.isBlank(folder)){
                folder = "";
            }else{
                folder += "/";
            }
            // A null isChunk is treated as a whole-file upload. Chunk names are not renamed by
            // getNewFileName: the caller's name gets "_" plus the index inserted before its last
            // StrSplit.P, so mergeChunk can rebuild the same key from the identifier and index.
            if(isChunk != null && isChunk){
                fileName = folder + this.getChunkName(fileName, chunkIndex);
            }else{
                // 生成新文件名
                fileName = folder + FileUtil.getNewFileName(autoCover, fileName);
            }

            // 创建新的输入流
            byteArrayInputStream = new ByteArrayInputStream(fileBytes);
            // The object is written from the buffered bytes, which were read once above so the
            // same data can be reused for the thumbnails.
            PutObjectRequest request = new PutObjectRequest();
            request.setBucketName(bucketName);
            request.setObjectKey(fileName);
            request.setInput(byteArrayInputStream);
            request.setMetadata(null);
            obsClient.putObject(request);

            // expires is parsed as seconds only after the put. A null or non-numeric value
            // therefore throws after the object is already stored, and the caller gets a
            // BizException.
            TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, Long.parseLong(expires));
            req.setBucketName(bucketName);
            req.setObjectKey(fileName);
            TemporarySignatureResponse res = obsClient.createTemporarySignature(req);
            result.put("url", res.getSignedUrl());
            result.put("fileName", fileName);
            // The size comes from the buffered array, so it is the exact number of bytes stored.
            result.put("fileSize", fileBytes.length);
            // 检查是否为图片文件，如果是则生成缩略图
            if (Boolean.FALSE.equals(isChunk) && this.isImageFile(fileName)) {
                // Runs only when isChunk is explicitly FALSE; a null isChunk names the file like a
                // whole upload but gets no thumbnails. This call does not wait, and thumbnail
                // failures are only logged, never returned here.
                this.generateThumbnailAsync(fileBytes, fileName, bucketName, folder, autoCover, expires);
            }
        }catch (Exception e){
            // Parse errors, client errors and read errors all end up here as the cause of one
            // BIZ_ERROR exception.
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }finally {
            // 确保流被关闭
            if(byteArrayInputStream != null){
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    log.error("关闭流异常", e);
                }
            }
            // The caller's stream is closed here as well, whether or not the upload succeeded, so
            // callers must not reuse it.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭流异常", e);
                }
            }
        }
        return result;
    }

    /**
     * 判断是否为图片文件
     * @param fileName 文件名
     * @return 是否为图片文件
     */
    public boolean isImageFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        // The test is case-insensitive and uses the extension only; the bytes are not inspected,
        // so ImageIO may still fail to read a file that passes here.
        String lowerFileName = fileName.toLowerCase();
        return lowerFileName.endsWith(".jpg") ||
               lowerFileName.endsWith(".jpeg") ||
               lowerFileName.endsWith(".png") ||
               lowerFileName.endsWith(".gif") ||
               lowerFileName.endsWith(".bmp") ||
               lowerFileName.endsWith(".webp");
    }

    /**
     * 异步生成缩略图到指定目录
     * @param originalBytes 原图字节数组
     * @param originalFileName 原图文件名（包含路径）
     * @param bucketName 存储桶名称
     * @param folder 原图存储文件夹路径
     * @param autoCover 是否覆盖原文件名
     * @param expires 签名有效期
     */
    private void generateThumbnailAsync(byte[] originalBytes, String originalFileName,
                                       String bucketName, String folder, Boolean autoCover, String expires) {
        // The lambda keeps a reference to the caller's byte array and reads it later on the
        // executor thread.
        CompletableFuture.runAsync(() -> {
            try {
                // 创建BufferedImage对象
                BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(originalBytes));
                // ImageIO.read returns null when no installed reader accepts the data. The task
                // then ends with a warning, and no widths are tried.
                if (originalImage == null) {
                    log.warn("无法识别的图片格式: {}", originalFileName);
                    return;
                }

                // 从配置文件获取缩略图宽度配置
                List<Integer> thumbnailWidths = oceanstorConfig.getParsedThumbnailWidths();

                // Each width has its own try block, so one failing width is logged and the loop
                // moves on to the others.
                for (Integer width : thumbnailWidths) {
                    try {
                        // 生成缩略图
                        BufferedImage thumbnailImage = this.scale(originalImage, width);
                        ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
                        // The format name is the key's extension, lower-cased, so "A.PNG" is
                        // written as png. Any extension outside the listed six falls back to jpg.
                        String format = getFileExtension(originalFileName).toLowerCase();
                        // 确保格式有效，如果无法确定格式则使用jpg
                        if (!format.equals("jpg") && !format.equals("jpeg") &&
                            !format.equals("png") && !format.equals("gif") &&
                            !format.equals("bmp") && !format.equals("webp")) {
                            format = "jpg";
                        }
                        ImageIO.write(thumbnailImage, format, thumbnailOutputStream);
                        byte[] thumbnailBytes = thumbnailOutputStream.toByteArray();

                        // 生成缩略图文件名和路径
                        String thumbnailFileName = this.generateStandardThumbnailFileName(originalFileName, width);
                        // Example on a system whose separator is "/": key "docs/a.png", folder
                        // "docs/", width 200 gives "thumbnail_200_a.png" and then
                        // "thumbnail/docs/thumbnail_200_a.png".
                        String thumbnailPath = this.generateThumbnailPath(folder, thumbnailFileName);

                        // 上传缩略图
                        ByteArrayInputStream thumbnailInputStream = new ByteArrayInputStream(thumbnailBytes);
                        PutObjectRequest thumbnailRequest = new PutObjectRequest();
                        thumbnailRequest.setBucketName(bucketName);
                        thumbnailRequest.setObjectKey(thumbnailPath);
                        thumbnailRequest.setInput(thumbnailInputStream);
                        // Thumbnails are stored without signing, and no result is returned to the
                        // upload's caller.
                        obsClient.putObject(thumbnailRequest);
                        log.info("成功生成缩略图: {} -> {}", originalFileName, thumbnailPath);
                    } catch (Exception e) {
                        log.error("生成缩略图失败: {}, 宽度: {}", originalFileName, width, e);
                    }
                }
            } catch (Exception e) {
                log.error("异步生成缩略图时发生异常: {}", originalFileName, e);
            }
        }, imageThumbnailExecutor)
        .exceptionally(throwable -> {
            // The lambda already catches Exception, so this handler only logs throwables that
            // still escape it, such as Errors.
            log.error("异步任务执行失败", throwable);
            return null;
        });
    }

    /**
     * Returns null for a null source; callers here always pass a decoded image.
     */
    private BufferedImage scale(BufferedImage srcImage, int width) {
        if (srcImage == null) {
            return null;
        }

        // The height keeps the aspect ratio and is truncated. For example, 1000x750 at width 200
        // gives 0.75 * 200 = 150. A very wide source such as 4000x10 gives 0.5, which truncates to
        // 0, and constructing a zero-height BufferedImage throws.
        double aspectRatio = (double) srcImage.getHeight() / srcImage.getWidth();
        int height = (int) (width * aspectRatio);

        // The target is TYPE_INT_RGB, so the alpha channel of PNG or GIF sources is not kept.
        // Sources narrower than the requested width are enlarged.
        BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaledImage.getGraphics().drawImage(srcImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        return scaledImage;
    }

    /**
     * 计算合适的高度以保持宽高比
     */
    private int calculateHeight(BufferedImage originalImage, int width) {
        // Uses the same truncating ratio as scale: a 800x600 image at width 120 gives 90.
        double aspectRatio = (double) originalImage.getHeight() / originalImage.getWidth();
        return (int) (width * aspectRatio);
    }

    /**
     * 根据原图路径和缩略图文件名生成完整的缩略图路径
     * @param originalFolder 原图存储文件夹路径
     * @param thumbnailFileName 缩略图文件名
     * @return 完整的缩略图路径
     */
    private String generateThumbnailPath(String originalFolder, String thumbnailFileName) {
        // 如果原始文件夹已经包含了thumbnail路径，直接使用
        if (originalFolder.startsWith("thumbnail/")) {
            // A folder already under "thumbnail/" gets no second prefix. The thumbnail then sits
            // beside the source in that folder.
            return originalFolder + thumbnailFileName;
        }

        // 否则在原始文件夹路径前添加thumbnail
        String cleanOriginalFolder = originalFolder.startsWith("/")
                                  ? originalFolder.substring(1)
                                  : originalFolder;

        // 如果原始文件夹路径不以/结束，添加/
        if (!cleanOriginalFolder.isEmpty() && !cleanOriginalFolder.endsWith("/")) {
            // Upload callers always pass "" or a folder ending in "/", so this branch only matters
            // for other inputs.
            cleanOriginalFolder += "/";
        }

        // With an empty folder the result is "thumbnail/" plus the file name, e.g.
        // "thumbnail/thumbnail_300_a.jpg".
        return "thumbnail/" + cleanOriginalFolder + thumbnailFileName;
    }

    /**
     * 生成缩略图文件名（标准格式 thumbnail_宽度_原文件名）
     */
    private String generateStandardThumbnailFileName(String originalFileName, int width) {
        String nameWithoutExt = originalFileName;
        String extension = "";

        // Only a dot after the first character counts as an extension. With no such dot, the whole
        // input, including any path, is kept as the name part.
        int lastDotIndex = originalFileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            // 提取文件名时，需要去除路径信息，只保留文件名
            int lastSeparatorIndex = originalFileName.lastIndexOf(File.separator);
            // With no separator the name starts at index 0; otherwise it starts just after the
            // last separator. The path is therefore dropped only when an extension was found.
            if (lastSeparatorIndex < 0) lastSeparatorIndex = 0;
            else lastSeparatorIndex++;

            extension = originalFileName.substring(lastDotIndex);
            nameWithoutExt = originalFileName.substring(lastSeparatorIndex, lastDotIndex);
        }

        // Example: "docs/a.png" with width 200 gives "thumbnail_200_a.png". The extension keeps
        // its dot and original case.
        return "thumbnail_" + width + "_" + nameWithoutExt + extension;
    }

    /**
     * 获取文件扩展名
     * @param fileName 文件名
     * @return 文件扩展名
     */
    private String getFileExtension(String fileName) {
        // A null name yields an empty extension, which the thumbnail task then treats as jpg.
        if (fileName == null) {
            return "";
        }

        int lastDotIndex = fileName.lastIndexOf('.');
        // The returned extension has no dot. A leading-dot name such as ".png" yields no
        // extension.
        if (lastDotIndex > 0) {
            return fileName.substring(lastDotIndex + 1);
        }

        return "";
    }

    /**
     * 上传base64文件
     * @param base          base64
     * @param bucketName    数据桶
     * @param folder        文件存储路径文件
     * @param suffix        后缀名
     * @param autoCover     是否覆盖文件名
     * @param isChunk       是否分片上传
     * @param chunkIndex    分片序号
     * @param chunkIdentifier 分片唯一标识（文件名）
     * @param expires       有效期
     * @return              结果
     * @throws BizException /
     */
    public JSONObject uploadFileBase(String base, String bucketName, String folder, String suffix, Boolean autoCover, Boolean isChunk, String chunkIndex, String chunkIdentifier, String expires) throws BizException{
        // Unlike uploadFile, the result here carries no fileSize.
        JSONObject result = new JSONObject();
        ByteArrayInputStream inputStream = null;
        try{
            //解码base64数据
            byte[] imageByte = Base64.getDecoder().decode(base);
            // The basic decoder throws IllegalArgumentException on any character outside the
            // base64 alphabet, so input with a data-URI header fails and is rethrown as a
            // BizException.
            String fileName;
            if(StringUtil.isBlank(folder)){
                folder = "";
            }else{
                folder += "/";
            }
            // Chunk keys are built from chunkIdentifier, and suffix is ignored. Whole files are
            // named from the MD5 of the content plus "." and suffix, so identical content gives
            // the same base name before getNewFileName. A null suffix is appended as the text
            // "null".
            if(isChunk != null && isChunk){
                // 使用传入的分片唯一标识来生成分片名称
                fileName = folder + this.getChunkName(chunkIdentifier, chunkIndex);
            }else{
                // 根据base64数据的MD5构建文件名
                fileName = buildBase64Name(imageByte, suffix);
                // 生成新文件名
                fileName = folder + FileUtil.getNewFileName(autoCover, fileName);
            }

            // 创建新的输入流
            inputStream = new ByteArrayInputStream(imageByte);
            PutObjectRequest request = new PutObjectRequest();
            request.setBucketName(bucketName);
            request.setObjectKey(fileName);
            request.setInput(inputStream);
            request.setMetadata(null);
            // The decoded bytes are stored as they are; no check is made that they match the
            // suffix.
            obsClient.putObject(request);

            // Same seconds parse as uploadFile, also after the object is stored.
            TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, Long.parseLong(expires));
            req.setBucketName(bucketName);
            req.setObjectKey(fileName);
            TemporarySignatureResponse res = obsClient.createTemporarySignature(req);
            result.put("url", res.getSignedUrl());
            result.put("fileName", fileName);
            // 检查是否为图片文件，如果是则生成缩略图
            if (Boolean.FALSE.equals(isChunk) && this.isImageFile(fileName)) {
                // Whether thumbnails are made depends only on the suffix in the generated key.
                this.generateThumbnailAsync(imageByte, fileName, bucketName, folder, autoCover, expires);
            }
        }catch (Exception e){
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }finally {
            // 确保流被关闭
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭流异常", e);
                }
            }
        }
        return result;
    }


    /**
     * 下载文件
     * @param bucketName    数据桶
     * @param oceanstorFileName   文件名
     * @param downloadFileName  下载文件名
     * @return              下载文件的本地地址
     * @throws BizException /
     */
    public String downloadFile(String bucketName, String oceanstorFileName, String downloadFileName) throws BizException{
        InputStream inputStream = null;
        try{
            GetObjectRequest request = new GetObjectRequest(bucketName, oceanstorFileName);
            ObsObject obsObject = obsClient.getObject(request);
            inputStream = obsObject.getObjectContent();
            // The shared temp directory is created on demand; the mkdirs result is not checked.
            File tempDir = new File(GlobalConf.TEMP_DIRECTORY);
            if(!tempDir.exists()){
                tempDir.mkdirs();
            }
            // The caller's download name is joined to the temp directory, and the next line
            // rejects names that resolve outside it, such as ones using "..". The object is
            // already opened by then, and the finally block closes it.
            File file = new File(tempDir + "/" + downloadFileName);
            ensureWithinDirectory(tempDir, file);
            try{
                // An existing local file with the same name is replaced.
                FileUtils.copyToFile(inputStream, file);
            } catch (Exception e) {
                throw new BizException(ResultCode.SYSTEM_ERROR, "文件流写文件异常", e);
            }
            if (file.exists()) {
                // Returns the local path. Nothing in this class deletes the downloaded file, so
                // the caller owns cleanup.
                return file.getPath();
            } else {
                throw new BizException(ResultCode.SYSTEM_ERROR, "文件不存在");
            }
        }catch (Exception e){
            // The SYSTEM_ERROR exceptions thrown above are caught here as well and rewrapped, so
            // callers always see BIZ_ERROR, with the original only as the cause.
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }finally {
            // 确保流被关闭
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭流异常", e);
                }
            }
        }
    }

    /**
     * 移除文件
     * @param bucketName    数据桶
     * @param oceanstorFileName   文件名
     * @throws BizException /
     */
    public void removeFile(String bucketName, String oceanstorFileName) throws BizException{
        try{
            // Any client failure is rethrown as a BizException.
            obsClient.deleteObject(bucketName, oceanstorFileName);
        }catch (Exception e){
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }
    }

    /**
     * 获取文件下载地址
     * @param bucketName    数据桶
     * @param oceanstorFileName   文件名
     * @param expires   下载地址过期时长(秒)
     * @return              url地址
     * @throws BizException /
     */
    public String getUrl(String bucketName, String oceanstorFileName, String expires) throws BizException{
        // Returned only when signing succeeds; a failure throws instead.
        String url = "";
        try{
            // expires is in seconds. A null or non-numeric value throws NumberFormatException,
            // which is wrapped below.
            TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, Long.parseLong(expires));
            req.setBucketName(bucketName);
            req.setObjectKey(oceanstorFileName);
            TemporarySignatureResponse res = obsClient.createTemporarySignature(req);
            url = res.getSignedUrl();
        }catch (Exception e){
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }
        return url;
    }

    /**
     * 获取缩略图下载地址
     * @param bucketName    数据桶
     * @param oceanstorFileName   原图文件名
     * @param width         缩略图宽度
     * @param expires       下载地址过期时长(秒)
     * @return              缩略图url地址
     * @throws BizException /
     */
    public String getThumbnailUrl(String bucketName, String oceanstorFileName, int width, String expires) throws BizException{
        // 基于原文件名和目录结构生成缩略图路径
        String thumbnailPath = generateThumbnailPathFromOriginal(oceanstorFileName, width);
        // The key matches one written by the background task only when width is one of the
        // configured widths and the source key was uploaded as a whole, non-chunk image.
        return getUrl(bucketName, thumbnailPath, expires);
    }

    /**
     * 基于原文件名和目录结构生成缩略图路径
     * @param originalPath 原图文件路径
     * @param width 缩略图宽度
     * @return 缩略图路径
     */
    private String generateThumbnailPathFromOriginal(String originalPath, int width) {
        // 分离路径和文件名
        String folder = "";
        // A key with no "/" keeps the empty folder, giving "thumbnail/thumbnail_<width>_<name>".
        String fileName = originalPath;

        // Splits at the last "/". Example: "docs/a.png" with width 200 gives folder "docs/" and
        // name "a.png", then "thumbnail/docs/thumbnail_200_a.png", the same key the background
        // task writes.
        int lastSlashIndex = originalPath.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            folder = originalPath.substring(0, lastSlashIndex + 1);
            fileName = originalPath.substring(lastSlashIndex + 1);
        }

        // 生成标准的缩略图文件名
        String thumbnailFileName = generateStandardThumbnailFileName(fileName, width);

        // 生成完整的缩略图路径
        return "thumbnail/" + folder + thumbnailFileName;
    }


    /**
     * 合并分片
     * @param bucketName    数据桶
     * @param oceanstorFileName   文件名
     * @param autoCover     是否覆盖原文件
     * @param chunkTotal    分片总数
     * @param chunkIdentifier 分片唯一标识
     * @return              文件最终下载地址及文件名
     * @throws BizException /
     */
    public JSONObject mergeChunk(String bucketName, String folder, String oceanstorFileName, Boolean autoCover, String chunkTotal,
                                 String chunkIdentifier) throws BizException{
        // Filled only after the merged object is stored, the chunks are deleted and the key is
        // signed.
        JSONObject result = new JSONObject();
        // A random directory per call keeps concurrent merges of the same name apart. The finally
        // block deletes it whatever the outcome.
        File tempDir = new File(GlobalConf.TEMP_DIRECTORY + "/chunks_" + UUID.randomUUID());
        try{
            // A non-numeric total fails before anything is read. A total of 0 skips the loop and
            // stores an empty object.
            int totalChunks = Integer.parseInt(chunkTotal);
            
            // 生成合并后的文件名
            if(StringUtil.isBlank(folder)){
                folder = "";
            } else {
                folder += "/";
            }
            
            // The final key is built the same way uploadFile names a whole file.
            oceanstorFileName = folder + FileUtil.getNewFileName(autoCover, oceanstorFileName);
            
            // 创建临时文件用于合并
            if(!tempDir.exists()){
                tempDir.mkdirs();
            }
            
            // The key may contain folders, so the local copy mirrors them under the temp
            // directory, after a check that it stays inside it.
            File mergedFile = new File(tempDir, oceanstorFileName);
            ensureWithinDirectory(tempDir, mergedFile);
            // 文件名可能包含目录，需先创建父目录
            mergedFile.getParentFile().mkdirs();
            
            // 按顺序读取所有分片文件并合并
            try (FileOutputStream fos = new FileOutputStream(mergedFile)) {
                // Chunks are appended strictly in index order 0 to total-1, each read from
                // "chunk/temp/" plus getChunkName(chunkIdentifier, i). A missing chunk makes
                // getObject throw, the merge fails, and the chunks already stored stay in place.
                for (int i = 0; i < totalChunks; i++) {
                    // 构造分片文件路径
                    String chunkPath = "chunk/temp/" + getChunkName(chunkIdentifier, String.valueOf(i));

                    // 从OBS下载分片文件到本地
                    GetObjectRequest request = new GetObjectRequest(bucketName, chunkPath);
                    ObsObject obsObject = obsClient.getObject(request);

                    // 将分片内容写入合并文件
                    try (InputStream chunkStream = obsObject.getObjectContent()) {
                        // Each chunk is copied in 8 KB blocks, so no chunk is held whole in
                        // memory.
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = chunkStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
            // 上传合并后的完整文件
            try (FileInputStream fis = new FileInputStream(mergedFile)) {
                // Reading back starts only after the output stream above is closed, so every
                // written byte is in the file.
                PutObjectRequest request = new PutObjectRequest();
                request.setBucketName(bucketName);
                request.setObjectKey(oceanstorFileName);
                request.setInput(fis);
                obsClient.putObject(request);
            }
            // 合并后的文件上传成功后再删除分片
            for (int i = 0; i < totalChunks; i++) {
                // Chunks are removed only after the merged upload succeeds, so a failure earlier
                // leaves them for a retry. A failure part-way through this loop leaves the
                // remaining chunks in place.
                obsClient.deleteObject(bucketName, "chunk/temp/" + getChunkName(chunkIdentifier, String.valueOf(i)));
            }
            // The link lifetime is fixed at 300 seconds here, unlike the other methods, which take
            // expires.
            TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, 300L);
            req.setBucketName(bucketName);
            req.setObjectKey(oceanstorFileName);
            TemporarySignatureResponse res = obsClient.createTemporarySignature(req);
            result.put("url", res.getSignedUrl());
            result.put("fileName", oceanstorFileName);
            // The finally block still runs after this return and removes the local copy.
            return result;
        }catch (Exception e){
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        }finally {
            // 删除合并用的临时目录及文件
            FileUtils.deleteQuietly(tempDir);
        }
    }

    /**
     * 获取文件上传进度
     * @param taskId  文件分片唯一标识（通常为文件名）
     * @return        上传进度信息
     */
    public int getUploadProgress(String taskId){
        // An unknown or cleared task reads as 0.
        Long progress = uploadProgressMap.get(taskId);
        if(progress == null){
            return 0;
        }
        // Values are stored from ints, so the narrowing never loses digits.
        return progress.intValue();
    }

    /**
     * 设置文件上传进度
     * @param taskId   文件分片唯一标识（通常为文件名）
     * @param progress 进度百分比（0-100）
     */
    public void setUploadProgress(String taskId, int progress){
        // The value is stored as given, with no range check, and overwrites any earlier value.
        uploadProgressMap.put(taskId, (long) progress);
    }

    /**
     * 清除文件上传进度记录
     * @param taskId 文件分片唯一标识（通常为文件名）
     */
    public void clearUploadProgress(String taskId){
        // Later reads of this task return 0.
        uploadProgressMap.remove(taskId);
    }

    /**
     * The bytes are re-encoded to base64, and the 32-character MD5 hex of that text becomes the
     * name, so equal content always gets an equal name. Any exception yields an empty name rather
     * than failing the upload.
     */
    private String buildBase64Name(byte[] imageByte, String suffix){
        try {
            // 生成base64数据字符串
            String base64Str = Base64.getEncoder().encodeToString(imageByte);
            // 根据base64数据生成文件名
            String fileName = DigestUtils.md5Hex(base64Str);
            StringBuilder sb = new StringBuilder();
            sb.append(fileName);
            sb.append(".");
            sb.append(suffix);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void ensureWithinDirectory(File baseDir, File target) throws IOException {
        // Canonical forms resolve "." and ".." and symbolic links before the comparison, so
        // "tmp/../x" is judged by where it really points.
        File base = baseDir.getCanonicalFile();
        File resolved = target.getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/tmp/ab" is not treated as inside
        // "/tmp/a".
        if (!resolved.toPath().startsWith(base.toPath())) {
            throw new IOException("非法文件路径: " + target.getPath());
        }
    }

    /**
     * Inserts "_" plus the index before the last StrSplit.P. When it is absent or at index 0, the
     * index goes at the end, e.g. name "data" and index "2" give "data_2".
     */
    private String getChunkName(String fileName, String chunkIndex){
        int suffixIndex = fileName.lastIndexOf(StrSplit.P);
        suffixIndex = suffixIndex <= 0 ? fileName.length() : suffixIndex;
        String realName = fileName.substring(0, suffixIndex);
        return realName + "_" + chunkIndex + fileName.substring(suffixIndex);
    }

    /**
     * 上传图片并生成指定尺寸的缩略图
     * @param originalFileName 原始文件名
     * @param inputStream 输入流
     * @param bucketName 存储桶名称
     * @param folder 存储文件夹
     * @param autoCover 是否自动覆盖同名文件
     * @param thumbnailWidth 缩略图宽度
     * @param expires 签名有效期
     * @return 上传结果，包含原图和缩略图的访问URL
     * @throws BizException 业务异常
     */
    public JSONObject uploadThumbnail(String originalFileName, InputStream inputStream, String bucketName,
                                      String folder, Boolean autoCover, int thumbnailWidth, String expires) throws BizException {
        // Unlike uploadFile, this method stores the thumbnail itself, synchronously, and returns
        // links for both images.
        JSONObject result = new JSONObject();
        ByteArrayInputStream originalInputStream = null;
        ByteArrayInputStream thumbnailInputStream = null;

        try {
            // 1. 读取原图字节数组
            byte[] originalBytes = IoUtil.readBytes(inputStream);

            // 2. 创建BufferedImage对象
            BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(originalBytes));
            // The image is decoded first, so an unreadable file fails before anything is stored.
            if (originalImage == null) {
                throw new BizException(ResultCode.BIZ_ERROR, "不支持的图片格式");
            }

            // 3. 生成缩略图
            BufferedImage thumbnailImage = this.scale(originalImage, thumbnailWidth);
            // The thumbnail is fully encoded in memory before any upload starts.
            ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
            // 使用原文件格式，默认为jpg
            String format = "jpg";
            // Only png and gif keep their own format. Every other name, including jpeg, bmp and
            // webp, is encoded as jpg but keeps its original extension in the key.
            if (originalFileName.toLowerCase().endsWith(".png")) {
                format = "png";
            } else if (originalFileName.toLowerCase().endsWith(".gif")) {
                format = "gif";
            }
            ImageIO.write(thumbnailImage, format, thumbnailOutputStream);
            byte[] thumbnailBytes = thumbnailOutputStream.toByteArray();

            // 4. 生成文件名
            // 在文件名后添加缩略图标识后缀
            String thumbnailFileName = generateThumbnailFileName(originalFileName, thumbnailWidth);

            // 5. 生成存储路径
            if (StringUtil.isBlank(folder)) {
                // The same folder rule as uploadFile: blank means the bucket root, otherwise a
                // trailing "/" is added.
                folder = "";
            } else {
                folder += "/";
            }

            // The thumbnail name uses the "_thumb_" pattern, e.g. "a.png" with width 200 gives
            // "a_thumb_200.png". That differs from the "thumbnail/" keys getThumbnailUrl builds,
            // so it will not locate these thumbnails.
            String originalFilePath = folder + FileUtil.getNewFileName(autoCover, originalFileName);
            String thumbnailFilePath = folder + FileUtil.getNewFileName(autoCover, thumbnailFileName);

            // 6. 上传原图
            originalInputStream = new ByteArrayInputStream(originalBytes);
            PutObjectRequest originalRequest = new PutObjectRequest();
            originalRequest.setBucketName(bucketName);
            originalRequest.setObjectKey(originalFilePath);
            originalRequest.setInput(originalInputStream);
            // The original is stored first. If the thumbnail upload or signing then fails, the
            // original stays in the bucket while the call throws.
            obsClient.putObject(originalRequest);

            // 7. 上传缩略图
            thumbnailInputStream = new ByteArrayInputStream(thumbnailBytes);
            PutObjectRequest thumbnailRequest = new PutObjectRequest();
            thumbnailRequest.setBucketName(bucketName);
            thumbnailRequest.setObjectKey(thumbnailFilePath);
            thumbnailRequest.setInput(thumbnailInputStream);
            obsClient.putObject(thumbnailRequest);

            // 8. 生成访问URL
            TemporarySignatureRequest originalReq = new TemporarySignatureRequest(HttpMethodEnum.GET, Long.parseLong(expires));
            originalReq.setBucketName(bucketName);
            originalReq.setObjectKey(originalFilePath);
            TemporarySignatureResponse originalRes = obsClient.createTemporarySignature(originalReq);

            TemporarySignatureRequest thumbnailReq = new TemporarySignatureRequest(HttpMethodEnum.GET, Long.parseLong(expires));
            thumbnailReq.setBucketName(bucketName);
            thumbnailReq.setObjectKey(thumbnailFilePath);
            TemporarySignatureResponse thumbnailRes = obsClient.createTemporarySignature(thumbnailReq);

            // 9. 设置返回结果
            result.put("originalUrl", originalRes.getSignedUrl());
            result.put("originalFileName", originalFilePath);
            result.put("thumbnailUrl", thumbnailRes.getSignedUrl());
            result.put("thumbnailFileName", thumbnailFilePath);
            // Sizes are the lengths of the in-memory buffers that were uploaded.
            result.put("fileSize", originalBytes.length);
            result.put("thumbnailFileSize", thumbnailBytes.length);

        } catch (Exception e) {
            BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
            bizException.setInterrupt(3);
            throw bizException;
        } finally {
            // 确保流被关闭
            if (originalInputStream != null) {
                try {
                    originalInputStream.close();
                } catch (IOException e) {
                    log.error("关闭原图流异常", e);
                }
            }
            if (thumbnailInputStream != null) {
                try {
                    thumbnailInputStream.close();
                } catch (IOException e) {
                    log.error("关闭缩略图流异常", e);
                }
            }
            // The caller's stream is closed on every path, as in uploadFile.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭输入流异常", e);
                }
            }
        }

        return result;
    }

    /**
     * 生成缩略图文件名
     * @param originalFileName 原始文件名
     * @param width 缩略图宽度
     * @return 缩略图文件名
     */
    private String generateThumbnailFileName(String originalFileName, int width) {
        String nameWithoutExt = originalFileName;
        String extension = "";

        // Only a dot after the first character counts as an extension; otherwise the suffix goes
        // at the end, e.g. "scan" with width 100 gives "scan_thumb_100".
        int lastDotIndex = originalFileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            nameWithoutExt = originalFileName.substring(0, lastDotIndex);
            extension = originalFileName.substring(lastDotIndex);
        }

        // Example: "docs/a.png" with width 200 gives "docs/a_thumb_200.png"; any path in the input
        // is kept.
        return nameWithoutExt + "_thumb_" + width + extension;
    }

}
