'use strict';
/*
 * Stand-in for the S3 object store (a MinIO server, Huawei OBS / OceanStor) that MinioManager's MinioClient
 * and OceanstorManager's ObsClient talk to. It is npm s3rver 3.7.1 (files under a local folder, credentials
 * S3RVER / S3RVER, V2 and V4 signatures, path style) plus one add-on: UploadPartCopy
 * (PUT /bucket/key?partNumber=N&uploadId=U with x-amz-copy-source[-range][-if-match]), which MinIO's
 * composeObject of two or more chunks sends and s3rver answers with 501.
 * The buckets are made at start (OBS never creates one).
 *
 * Usage: node stubs/s3/server.js [port=4568] [folder=<tmp>/lorrorix-s3] [buckets=lorrorix]
 * Listens on 127.0.0.1; prints "S3 stand-in listening on http://127.0.0.1:<port>" when ready.
 * S3_VERBOSE=1 logs every request.
 */
const os = require('os');
const path = require('path');
const S3rver = require('s3rver');
const router = require('s3rver/lib/routes');
const S3Error = require('s3rver/lib/models/error');

const port = Number(process.argv[2] || 4568);
const directory = process.argv[3] || path.join(os.tmpdir(), 'lorrorix-s3');
const buckets = (process.argv[4] || 'lorrorix').split(',').filter(Boolean);

// UploadPartCopy: stores a byte range (or all) of an existing object as a part of a multipart upload
async function uploadPartCopy(ctx, next) {
  if (!('uploadId' in ctx.query) || !('x-amz-copy-source' in ctx.headers)) {
    return next();
  }
  let source = decodeURIComponent(ctx.headers['x-amz-copy-source'].split('?')[0]);
  source = source.startsWith('/') ? source.slice(1) : source;
  const srcBucket = source.slice(0, source.indexOf('/'));
  const srcKey = source.slice(source.indexOf('/') + 1);

  let options;
  const rangeHeader = ctx.headers['x-amz-copy-source-range'];
  if (rangeHeader) {
    const range = /^bytes=(\d+)-(\d+)$/.exec(rangeHeader);
    if (!range) {
      throw new S3Error('InvalidArgument', 'The x-amz-copy-source-range value must be of the form bytes=first-last');
    }
    options = { start: Number(range[1]), end: Number(range[2]) };
  }
  if (!(await ctx.store.getBucket(srcBucket))) {
    throw new S3Error('NoSuchBucket', 'The specified bucket does not exist', { BucketName: srcBucket });
  }
  const object = await ctx.store.getObject(srcBucket, srcKey, options);
  if (!object) {
    throw new S3Error('NoSuchKey', 'The specified key does not exist.', { Key: srcKey });
  }
  if (!object.content) {
    throw new S3Error('InvalidRange', 'The requested range is not satisfiable');
  }
  const ifMatch = ctx.headers['x-amz-copy-source-if-match'];
  if (ifMatch && ifMatch.replace(/"/g, '') !== object.metadata.etag.replace(/"/g, '')) {
    object.content.destroy();
    throw new S3Error('PreconditionFailed', 'At least one of the pre-conditions you specified did not hold',
      { Condition: 'x-amz-copy-source-If-Match' });
  }
  const { md5 } = await ctx.store.putPart(ctx.params.bucket, ctx.query.uploadId, ctx.query.partNumber, object.content);
  ctx.body = {
    CopyPartResult: { LastModified: new Date().toISOString(), ETag: JSON.stringify(md5) },
  };
}

// s3rver's object PUT route throws NotImplemented for this request: answer it just before that route
// (after its authentication and bucket check)
router.put('/:bucket/:key+', uploadPartCopy);
const added = router.stack.pop();
const objectPut = router.stack.findIndex(layer => layer.path === '/:bucket/:key+' && layer.methods.includes('PUT'));
router.stack.splice(objectPut, 0, added);

const server = new S3rver({
  address: '127.0.0.1',
  port,
  directory,
  silent: !process.env.S3_VERBOSE,
  configureBuckets: buckets.map(name => ({ name })),
});
server.run((err, { address, port: boundPort } = {}) => {
  if (err) {
    console.error(err);
    process.exit(1);
  }
  console.log(`S3 stand-in listening on http://${address}:${boundPort} (buckets: ${buckets.join(', ')}, folder: ${directory})`);
});
const stop = () => server.close(() => process.exit(0));
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
