/*
 * Wraps a MinIO client to store, fetch and remove objects, and to assemble chunked uploads.
 * Uploads take either a stream or a Base64 string, create the bucket on demand, prefix an optional
 * folder, and return JSON holding the stored object name and, for whole files, a presigned GET
 * URL. Chunk uploads store parts named by getChunkName and return no URL. mergeChunk later
 * rebuilds those same names under chunk/temp/, composes them on the server in index order into the
 * final object, and deletes the parts. Each public method rewraps failures as a BizException with
 * BIZ_ERROR.
 */
package com.lorrorix.lowcode.manager;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.domain.StrSplit;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.FileUtil;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.common.util.tool.core.io.IoUtil;
import com.lorrorix.lowcode.util.GlobalConf;

import io.minio.BucketExistsArgs;
import io.minio.ComposeObjectArgs;
import io.minio.ComposeSource;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.http.Method;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MinioManager {
	/**
	 * Injected client used by every method; the class keeps no other state.
	 */
	@Resource
	private MinioClient minioClient;

	/**
	 * 上传文件到minio
	 *
	 * @param fileName
	 * @param inputStream
	 * @param bucketName
	 * @param folder
	 * @return
	 */
	public JSONObject uploadFile(String fileName, InputStream inputStream, String bucketName, String folder,
			Boolean autoCover, Boolean isChunk, String chunkIndex) throws BizException {
		JSONObject result = new JSONObject();
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			// A missing bucket is created first so that the put below has a bucket to write to.
			boolean exists = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
			if (!exists) {
				minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
			}
			// The whole stream is buffered in memory, and fileBytes.length is later reported as
			// fileSize.
			byte[] fileBytes = IoUtil.readBytes(inputStream);
			// A blank folder means the bucket root; otherwise a slash is appended, so folder a/b
			// gives keys like a/b/name.
			if (StringUtil.isBlank(folder)) {
				folder = "";
			} else {
				folder = folder + "/";
			}
			/*
			 * 判断当前文件是否是分块，是分块需要merge，合并分块 不是分块就自己产生新名字（是否覆盖）
			 */
			if (isChunk != null && isChunk) {
				// For a chunk, fileName is the base of the part name, so mergeChunk finds the part
				// only if this equals its chunkIdentifier and folder is chunk/temp.
				fileName = folder + getChunkName(fileName, chunkIndex);
			} else {
				fileName = folder + FileUtil.getNewFileName(autoCover, fileName);
			}
			byteArrayInputStream = new ByteArrayInputStream(fileBytes);
			// available() on a fresh ByteArrayInputStream equals the full byte count, which gives
			// an exact object size; -1 lets the client choose the part size.
			minioClient.putObject(PutObjectArgs.builder().bucket(bucketName).object(fileName)
					.stream(byteArrayInputStream, byteArrayInputStream.available(), -1).build());
			// Only finished files get a presigned GET URL; parts get none.
			if (isChunk == null || !isChunk) {
				// 生成文件访问地址
				String url = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
						.bucket(bucketName).object(fileName).build());
				result.put("url", url);
			}
			result.put("fileName", fileName);
			result.put("fileSize", fileBytes.length);
		} catch (Exception e) {
			// Any failure, including bucket creation and naming, is rewrapped as BIZ_ERROR with
			// the original exception as cause.
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		} finally {
			// 流释放
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException e) {
					log.error("关闭流异常", e);
				}
			}
			// The caller's stream is closed here on both success and failure, so callers must not
			// reuse it.
			if (inputStream != null) {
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
	 * base64文件上传
	 *
	 * @param base
	 * @param bucketName
	 * @param folder
	 * @param autoCover
	 * @return
	 * @throws BizException
	 */
	public JSONObject uploadFileBase(String base, String bucketName, String folder, String suffix, Boolean autoCover,
			Boolean isChunk, String chunkIndex, String chunkIdentifier) throws BizException {
		JSONObject result = new JSONObject();
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			boolean exists = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
			if (!exists) {
				minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
			}
			final Base64.Decoder decoder = Base64.getDecoder();
			// An invalid Base64 string throws IllegalArgumentException, which the catch below
			// turns into a BizException.
			byte[] imageByte = decoder.decode(base);
			if (StringUtil.isBlank(folder)) {
				folder = "";
			} else {
				folder = folder + "/";
			}
			/*
			 * 判断当前文件是否是分块，是分块需要merge，合并分块 不是分块就自己产生新名字（是否覆盖）
			 */
			String fileName;
			if (isChunk != null && isChunk) {
				// Parts are named from chunkIdentifier, the same base that mergeChunk uses.
				fileName = folder + getChunkName(chunkIdentifier, chunkIndex);
			} else {
				// Whole files are named by content, so identical bytes with the same suffix give
				// the same base name before autoCover is applied.
				fileName = buildBase64Name(imageByte, suffix);
				fileName = folder + FileUtil.getNewFileName(autoCover, fileName);
			}
			byteArrayInputStream = new ByteArrayInputStream(imageByte);
			minioClient.putObject(PutObjectArgs.builder().bucket(bucketName).object(fileName)
					.stream(byteArrayInputStream, byteArrayInputStream.available(), -1).build());
			if (isChunk == null || !isChunk) {
				// 生成文件访问地址
				String url = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
						.bucket(bucketName).object(fileName).build());
				result.put("url", url);
			}
			// Unlike uploadFile, no fileSize is returned.
			result.put("fileName", fileName);
		} catch (Exception e) {
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		} finally {
			// 流释放
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException e) {
					log.error("关闭流异常", e);
				}
			}
		}
		return result;
	}

	/**
	 * 本地下载
	 *
	 * @param bucketName
	 * @param minioFileName
	 * @param downloadFileName
	 * @return
	 */
	public String downloadFile(String bucketName, String minioFileName, String downloadFileName) throws BizException {
		GetObjectResponse response = null;
		try {
			// 返回对象的数据流
			response = minioClient
					.getObject(GetObjectArgs.builder().bucket(bucketName).object(minioFileName).build());
			// 设置本地文件文件路径
			File tempDir = new File(GlobalConf.TEMP_DIRECTORY);
			// Creates the temp directory when it is absent; mkdir creates only the last level.
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
			File file = new File(tempDir + "/" + downloadFileName);
			String basePath = tempDir.getCanonicalPath();
			// Canonical paths resolve .. segments, so a downloadFileName that lands outside the
			// temp directory, such as ../x, is rejected before anything is written.
			if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
				throw new BizException(ResultCode.SYSTEM_ERROR, "文件名不合法");
			}
			try {
				// Writes the whole response to the file, replacing any file already at that path.
				FileUtils.copyToFile(response, file);
			} catch (Exception e) {
				throw new BizException(ResultCode.SYSTEM_ERROR, "文件流写文件异常", e);
			}
			// The path returned below is the one built from tempDir, not its canonical form.
			if (!file.exists()) {
				throw new BizException(ResultCode.SYSTEM_ERROR, "文件不存在");
			}
			// 返回下载到本地的文件路径
			return file.getPath();
		} catch (Exception e) {
			// The BizExceptions thrown above are also caught here and rewrapped as BIZ_ERROR, with
			// the original as cause.
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		} finally {
			// 流关闭
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					log.error("关闭流异常", e);
				}
			}
		}
	}

	public void removeFile(String bucketName, String minioFileName) throws BizException {
		try {
			minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(minioFileName).build());
		} catch (Exception e) {
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		}
	}

	/**
	 * Builds a presigned GET URL for an object name, such as the fileName returned by an upload or
	 * a merge.
	 */
	public String getUrl(String bucketName, String minioFileName) throws BizException {
		String url = "";
		try {
			// 生成文件访问地址
			url = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
					.bucket(bucketName).object(minioFileName).build());
		} catch (Exception e) {
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		}
		return url;
	}

	/**
	 * 合并文件
	 *
	 * @param bucketName
	 * @param folder
	 * @param minioFileName
	 * @param autoCover
	 * @param chunkTotal
	 * @param chunkIdentifier
	 * @return
	 * @throws BizException
	 */
	public JSONObject mergeChunk(String bucketName, String folder, String minioFileName, Boolean autoCover,
			String chunkTotal, String chunkIdentifier) throws BizException {
		JSONObject result = new JSONObject();
		try {
			// chunkTotal must parse as an int, otherwise the call fails as BIZ_ERROR. With 3,
			// parts 0, 1 and 2 are expected.
			int totalChunks = Integer.parseInt(chunkTotal);
			List<ComposeSource> sources = new ArrayList<ComposeSource>();
			// This is the fixed location of the parts; folder applies only to the merged object.
			String chunkPath = "chunk/temp/";
			for (int i = 0; i < totalChunks; i++) {
				String fileName = chunkPath + getChunkName(chunkIdentifier, String.valueOf(i));
				// Sources are added in index order, and composeObject concatenates them in list
				// order, so part 0 comes first.
				sources.add(ComposeSource.builder().bucket(bucketName).object(fileName).build());
			}
			if (StringUtil.isBlank(folder)) {
				folder = "";
			} else {
				folder = folder + "/";
			}
			minioFileName = folder + FileUtil.getNewFileName(autoCover, minioFileName);
			// Composition runs on the MinIO server. A missing part makes this call throw before
			// any part is removed.
			minioClient.composeObject(ComposeObjectArgs.builder().bucket(bucketName).object(minioFileName)
					.sources(sources).build());
			// Parts are deleted only after the compose succeeds. If a removal fails, the merged
			// object already exists but the method still throws.
			for (ComposeSource source : sources) {
				minioClient
						.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(source.object()).build());
			}
			// 生成文件访问地址
			String url = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
					.bucket(bucketName).object(minioFileName).build());
			result.put("url", url);
			result.put("fileName", minioFileName);
		} catch (Exception e) {
			BizException bizException = new BizException(ResultCode.BIZ_ERROR, e);
			bizException.setInterrupt(3);
			throw bizException;
		}
		return result;
	}

	/**
	 * 根据数据流字节码获取md5结果
	 *
	 * @param imageByte
	 * @return
	 */
	private String buildBase64Name(byte[] imageByte, String suffix) {
		try {
			String base64Str = Base64.getEncoder().encodeToString(imageByte);
			// The name is the 32-character MD5 hex of the Base64 text, then a dot and the suffix,
			// so suffix png gives a name ending in .png.
			String fileName = DigestUtils.md5Hex(base64Str);
			StringBuilder sb = new StringBuilder();
			sb.append(fileName);
			sb.append(".");
			sb.append(suffix);
			return sb.toString();
		} catch (Exception e) {
			// On any error an empty name is returned, and the caller still prefixes folder and
			// applies getNewFileName to it.
			return "";
		}
	}

	/**
	 * 获取分块文件名称
	 *
	 * @param fileName
	 * @param chunkIndex
	 * @return
	 */
	private String getChunkName(String fileName, String chunkIndex) {
		// Splits at the last StrSplit.P. When it is absent (-1) or at position 0, the whole name
		// is the base and the index goes at the end.
		int lastIndex = fileName.lastIndexOf(StrSplit.P);
		lastIndex = lastIndex <= 0 ? fileName.length() : lastIndex;
		String realName = fileName.substring(0, lastIndex);
		// Inserts an underscore and the index between the base and the tail from the separator
		// onward; with no separator, name N and index 2 give N_2.
		return realName + "_" + chunkIndex + fileName.substring(lastIndex);
	}
}
