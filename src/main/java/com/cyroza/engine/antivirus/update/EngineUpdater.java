/*
 * Runs the two-phase update of the scanning engine library and the signature library.
 * `checkForUpdate` fetches both update configs and reports what is outdated, and `update` fetches
 * the configs, builds an `UpdateTask` and then downloads, MD5-checks and installs the engine
 * before the signature library. Each call is guarded by its own flag, so one check and one update
 * can run at the same time, but they share the cancel flag and the progress field. Every run fills
 * an `UpdateRecord` that is always handed to `engine.logRecord` at the end, and IO failures are
 * also submitted to `ReportManager`.
 */
package com.cyroza.engine.antivirus.update;

import android.text.TextUtils;
import android.util.Log;

import com.cyroza.engine.antivirus.update.exception.CancelledException;
import com.cyroza.engine.antivirus.update.exception.ChecksumException;
import com.cyroza.engine.antivirus.update.exception.EmptyConfigException;
import com.cyroza.engine.antivirus.update.exception.FetchException;
import com.cyroza.engine.antivirus.update.exception.HttpStatusException;
import com.cyroza.engine.antivirus.update.exception.InstallException;
import com.cyroza.engine.antivirus.update.exception.InvalidConfigException;
import com.cyroza.engine.antivirus.update.exception.UpdateException;
import com.cyroza.engine.antivirus.update.exception.WriteException;
import com.cyroza.engine.common.file.FileCleaner;
import com.cyroza.engine.env.EngineEnv;
import com.cyroza.engine.net.client.HttpClient;
import com.cyroza.engine.net.client.HttpClientImpl;
import com.cyroza.engine.net.config.HttpConfig;
import com.cyroza.engine.net.config.HttpSettings;
import com.cyroza.engine.net.request.HttpGetRequest;
import com.cyroza.engine.net.request.HttpRequest;
import com.cyroza.engine.net.response.HttpBody;
import com.cyroza.engine.net.response.HttpResponse;
import com.cyroza.engine.report.ReportManager;
import com.cyroza.engine.report.record.ErrorCodes;
import com.cyroza.engine.report.record.ErrorRecord;
import com.cyroza.engine.report.record.UpdateRecord;
import com.cyroza.engine.util.Utils;
import com.miui.guardprovider.utils.FileMd5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;

public final class EngineUpdater {
	// 同步锁对象
	private final Object updateLock = new Object();
	/**
	 * Guards the test-and-set of `checking`, so only one `checkForUpdate` runs at a time; it is
	 * separate from `updateLock`, so checks and updates do not block each other.
	 */
	private final Object checkLock = new Object();
	/**
	 * Guards `cancelRequested`, so that reading and clearing it in `consumeCancel` is one atomic
	 * step.
	 */
	private final Object cancelLock = new Object();
	private volatile boolean checking = false;
	private volatile boolean updating = false;
	/**
	 * Set by `requestCancel`, then consumed once by whichever running check or update next calls
	 * `throwIfCancelled`.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Update progress from 0 to 100, written by the thread running `update()` and read by other
	 * threads through `getProgress()`.
	 */
	private volatile int progress;
	/** 指向Engine实例的引用 */
	private final BaseEngine engine;
	/** 父目录 */
	private String workDir;

	/**
	 * 构造器
	 * 
	 * @param engine
	 *            Engine实例
	 */
	public EngineUpdater(BaseEngine engine) {
		this.engine = engine;
		// Directory in which the temporary download files are created; it is read once here.
		workDir = engine.getEngineDir();
	}

	/**
	 * 将引擎/病毒库文件写入指定路径.
	 * 
	 * @param in
	 *            输入流
	 * @param writeTo
	 *            写入目标路径
	 * @param startPerc
	 *            起始进度
	 * @param endPerc
	 *            终止进度
	 * @param fileSize
	 *            长度
	 * 
	 * @return 返回写入结果,0表示成功,1表示失败
	 */
	private int writeToFile(InputStream in, String writeTo, int startPerc, int endPerc, long fileSize)
			throws UpdateException {
		FileOutputStream out = null;
		int fetchStep = 512; // 每次读取的块大小
		byte[] b = new byte[fetchStep];

		int total = 0;
		int tempProg = 0;
		// Number of 512-byte chunks per progress point. For example, a 1,000,000-byte file with
		// the range 13–27 gives 1953 chunks / 14 = 139, plus 1 = 140, so progress rises by one
		// every 140 chunks. The trailing +1 keeps the divisor at least 1 for files smaller than
		// one point's worth of chunks.
		int tempLength = (int) (float) ((fileSize / fetchStep) / (endPerc - startPerc)) + 1;

		if (in != null) {
			try {
				File file = new File(writeTo);
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				out = new FileOutputStream(file);

				// `total` holds the bytes read in each pass and is briefly reused for the computed
				// progress value; the next `read` overwrites it. Progress stays below `endPerc`
				// here, because `endPerc` is only set once the whole stream is written.
				while ((total = in.read(b)) != -1) {
					throwIfCancelled();
					out.write(b, 0, total);
					tempProg++;

					if (tempProg % tempLength == 0) {
						total = tempProg / tempLength + startPerc;
						if (total < endPerc)
							progress = total;
					}
				}

				out.flush();

				// Only when fewer chunks were read than the width of the range does progress step
				// directly to `endPerc`.
				if (tempProg < endPerc - 1) {
					advanceProgress(tempProg, endPerc);
				}

				this.progress = endPerc;

				return 0;
			} catch (UpdateException e) {
				FileCleaner.delete(writeTo);
				throw e;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			} finally {
				// Both streams are always closed here, including the caller's input stream.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			return 1;
		}
	}

	/**
	 * 解析并构建检查结果
	 * 
	 * @param engineInfo
	 *            引擎更新配置
	 * @param sigInfo
	 *            病毒库更新配置
	 * 
	 * @return 检查结果
	 * @throws EmptyConfigException
	 *             空配置文件或配置解析出错
	 */
	private static UpdateResult buildResult(UpdateConfig engineInfo, UpdateConfig sigInfo) throws UpdateException {
		UpdateResult result = new UpdateResult();
		boolean engine = true;

		if (engineInfo == null || sigInfo == null) {
			result = null;
		}

		// 若为空配置
		if (engineInfo.isEmpty()) {
			EmptyConfigException emptyError = new EmptyConfigException("engine conf is empty.");
			emptyError.markEngineFailed();
			throw emptyError;
		} else if (sigInfo.isEmpty()) {
			EmptyConfigException emptyError = new EmptyConfigException("siglib conf is empty.");
			emptyError.markSiglibFailed();
			throw emptyError;
		}

		// `engine` records which config was being read, so a parse error is marked against the
		// engine or the signature library accordingly. Status 1 means an update is available, and
		// 0 means it is current.
		try {
			if (!engineInfo.isNew()) { // 非最新引擎
				result.engineSize = engineInfo.getFileSize();
				result.engineStatus = 1;
				result.engineVersion = engineInfo.getVersion();
			} else {
				result.engineStatus = 0;
			}
			engine = false;

			if (!sigInfo.isNew()) { // 非最新病毒库
				result.siglibSize = sigInfo.getFileSize();
				result.siglibStatus = 1;
				result.siglibVersion = sigInfo.getVersion();
			} else {
				result.siglibStatus = 0;
			}
		} catch (InvalidConfigException parseErr) {
			parseErr.printStackTrace();

			EmptyConfigException error = new EmptyConfigException(parseErr.getMessage());
			if (engine) {
				// 引擎更新配置解析出错
				error.markEngineFailed();
			} else {
				// 病毒库更新配置解析出错
				error.markSiglibFailed();
			}
			throw error;
		}

		return result;
	}

	/**
	 * <p>
	 * 获取引擎更新配置
	 * 
	 * @param httpClient
	 *            HTTP客户端
	 * @param record
	 *            更新流程监控记录器
	 * @return 引擎更新配置
	 */
	private UpdateConfig fetchEngineConf(HttpClient httpClient, UpdateRecord record)
			throws IOException, UpdateException {
		// Step codes are the connection type plus a stage number: 1 is the engine config, 2 the
		// signature config, 4 the engine download and 8 the signature download. `recordException`
		// subtracts the connection type to classify a failure.
		record.setStep(record.getConnectionType() + 1);

		String engineVer = engine.getEngineVersion();
		record.setEngineVersion(engineVer);

		String url = engine.getEngineConfigPath(engineVer);
		record.setConfigUrl(url);
		// An empty URL means either no local engine version or no config path for it, and the
		// message tells which.
		if (TextUtils.isEmpty(url)) {
			String errorMsg = null;
			if (TextUtils.isEmpty(engineVer)) {
				errorMsg = "get engine version falied.";
			} else {
				errorMsg = "get engine conf url falied.";
			}
			FetchException fetchErr = new FetchException(errorMsg);
			fetchErr.markEngineFailed();
			throw fetchErr;
		}

		// The argument 0 marks any HTTP failure as an engine failure.
		return fetchConf(httpClient, url, 0);
	}

	/**
	 * <p>
	 * 根据查询地址从服务器取得更新配置信息
	 * 
	 * @param httpClient
	 *            HTTP客户端
	 * @param queryPath
	 *            查询地址
	 * @param engine
	 *            0表示引擎配置,其他表示病毒库配置
	 * @return 更新配置信息
	 */
	private static UpdateConfig fetchConf(HttpClient httpClient, String queryPath, int engine)
			throws IOException, UpdateException {
		HttpGetRequest queryRequest = new HttpGetRequest(queryPath);
		HttpResponse response = httpClient.execute(queryRequest);
		int statusCode = response.getStatusCode();
		// Any status other than 200 is raised with the status code as its message. The body is
		// closed first, because it is never read.
		if (statusCode != 200) {
			HttpStatusException httpError = new HttpStatusException(String.valueOf(statusCode));
			// 获取信息出错，有可能是引擎获取或病毒库获取
			if (engine == 0) {
				httpError.markEngineFailed();
			} else {
				httpError.markSiglibFailed();
			}
			response.getBody().close();
			throw httpError;
		}

		return parseConf(response);
	}

	/**
	 * <p>
	 * 将服务器返回的响应数据解析为Update配置文件对象
	 * 
	 * @param response
	 *            HTTP响应
	 * @return 配置对象
	 */
	private static UpdateConfig parseConf(HttpResponse response) throws IOException {
		HttpBody body = response.getBody();
		InputStream in = body.getStream();
		String encoding = body.getEncoding().getValue();

		// Compressed bodies are unwrapped before parsing. The charset comes from the response
		// content type.
		if ("gzip".equals(encoding)) {
			in = new GZIPInputStream(in);
		}

		UpdateConfig conf = new UpdateConfig();

		try {
			String charSet = Utils.charsetName(body.getContentType().getValue());
			conf.load(new InputStreamReader(in, charSet));
		} finally {
			// The stream and the body are closed even if parsing throws.
			if (in != null) {
				in.close();
			}
			body.close();
		}

		return conf;
	}

	/**
	 * <p>
	 * 更新进度
	 * 
	 * @param from
	 *            起始进度
	 * @param to
	 *            目标进度
	 */
	private void advanceProgress(int from, int to) {
		// Writes each value from `from + 1` up to `to`, so any reader sees progress climb step by
		// step and end at `to`. If `from >= to`, nothing is written.
		for (int i = from; i < to; ++i) {
			progress = (i + 1);
		}
	}

	/**
	 * <p>
	 * 构造更新信息
	 * 
	 * @param engineInfo
	 *            引擎信息
	 * @param sigInfo
	 *            病毒库信息
	 * @return 构造后的更新信息
	 */
	private UpdateTask buildTask(UpdateConfig engineInfo, UpdateConfig sigInfo) throws UpdateException {
		UpdateTask task = new UpdateTask(this);
		boolean engine = true;

		if (engineInfo == null || sigInfo == null) {
			task = null;
		}

		if (engineInfo.isEmpty()) {
			EmptyConfigException emptyError = new EmptyConfigException("engine conf is empty.");
			emptyError.markEngineFailed();
			throw emptyError;
		} else if (sigInfo.isEmpty()) {
			EmptyConfigException emptyError = new EmptyConfigException("siglib conf is empty.");
			emptyError.markSiglibFailed();
			throw emptyError;
		}

		// The defaults from the constructor are cleared, and each flag is set again only when its
		// config reports a newer version.
		task.engineNeeded = false;
		task.siglibNeeded = false;

		try {
			if (!engineInfo.isNew()) {
				task.engineChecksum = engineInfo.getFileMd5();
				task.engineUrl = engineInfo.getRealUpdateUrl();
				task.engineSize = engineInfo.getFileSize();
				task.engineNeeded = true;

				// Temp file name: work directory, separator, current time in milliseconds, then
				// `Utils.tempName` of the URL with a default name. The timestamp keeps repeated
				// runs from using the same path.
				StringBuffer tempPathBuf = new StringBuffer(workDir).append(File.separator).append(
						System.currentTimeMillis()).append(Utils.tempName(task.engineUrl, "libavlm.so"));

				task.engineTempPath = tempPathBuf.toString();
				task.engineVersion = engineInfo.getVersion();
			} else {
				task.engineNeeded = false;
				task.engineVersion = this.engine.getEngineVersion();
			}

			// From here on, a parse error is marked as a signature library failure.
			engine = false;

			progress = 10;

			if (!sigInfo.isNew()) {
				task.siglibChecksum = sigInfo.getFileMd5();
				task.siglibUrl = sigInfo.getRealUpdateUrl();
				task.siglibSize = sigInfo.getFileSize();
				task.siglibNeeded = true;

				StringBuffer tempPathBuf = new StringBuffer(workDir).append(File.separator).append(
						System.currentTimeMillis()).append(Utils.tempName(task.siglibUrl, "siglib.zip"));

				task.siglibTempPath = tempPathBuf.toString();
				task.siglibVersion = sigInfo.getVersion();

				// A signature update must declare `file_type`, which is passed to
				// `installPackageWithKey`; without it the config counts as invalid.
				String fileType = sigInfo.getProperty("file_type");
				if (TextUtils.isEmpty(fileType)) {
					throw new InvalidConfigException("file_type can't be found");
				}
				task.siglibFileType = fileType.trim();
			} else {
				task.siglibNeeded = false;
				task.siglibVersion = this.engine.getSigLibVersion();
			}
		} catch (InvalidConfigException parseErr) {
			parseErr.printStackTrace();

			EmptyConfigException error = new EmptyConfigException(parseErr.getMessage());
			if (engine) {
				// 引擎更新配置解析出错
				error.markEngineFailed();
			} else {
				// 病毒库更新配置解析出错
				error.markSiglibFailed();
			}
			throw error;
		}

		return task;
	}

	/**
	 * <p>
	 * 检查是否需要更新
	 * 
	 * @return 检查结果
	 */
	private UpdateResult queryUpdateInfo() {
		// Fetch cost runs from here until the engine config arrives. Engine cost covers the
		// signature config fetch plus building the result.
		long updateNow = System.currentTimeMillis();
		UpdateRecord record = new UpdateRecord();
		record.setStartTime(System.currentTimeMillis());
		record.setConnectionType(engine.getConnectionType());

		HttpClient httpClient = createHttpClient();

		UpdateResult result = null;

		// Each fetch is preceded by a cancel check. Any failure leaves `result` null, so the
		// caller cannot tell a failure from a cancellation.
		try {
			throwIfCancelled();
			record.setSession(EngineEnv.getSession());

			throwIfCancelled();
			UpdateConfig engineInfo = fetchEngineConf(httpClient, record);
			long current = System.currentTimeMillis();

			record.setFetchCost(current - updateNow);

			throwIfCancelled();
			UpdateConfig sigInfo = fetchSiglibConf(httpClient, record);
			result = buildResult(engineInfo, sigInfo);

			current = System.currentTimeMillis() - current;
			record.setEngineCost(current);

			// Result code used for a successful run. On failure, `recordFailure` or
			// `recordException` sets the code instead.
			record.setResultCode("00000");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			recordException(e, record);
		} catch (IOException e) {
			e.printStackTrace();
			recordException(e, record);
		} catch (UpdateException e) {
			e.printStackTrace();
			recordFailure(e, record);
		} finally {
			engine.logRecord(record);
		}

		return result;
	}

	/**
	 * <p>
	 * 执行更新
	 * 
	 * @return 更新成功时返回消耗的流量字节数,否则返回-1
	 */
	private int performUpdate() {
		Log.println(Log.INFO, "AVLEngine", "Start: Update");

		int trafficSize = -1;
		boolean success = false;
		long updateNow = System.currentTimeMillis();

		// Progress milestones: 1 at start, 4 and 8 after the configs, 10 and 12 while building the
		// task, 13–31 for the engine, 32–99 for the signature library, and 100 in `finally`.
		progress = 0;
		progress = 1;

		UpdateRecord record = new UpdateRecord();
		record.setStartTime(System.currentTimeMillis());

		int connectionType = engine.getConnectionType();
		record.setConnectionType(connectionType);

		HttpClient httpClient = createHttpClient();
		record.setSession(EngineEnv.getSession());

		try {
			// Each early `return -1` still runs `finally`, so progress reaches 100 and the record
			// is logged, but no result code is set.
			if (!isUpdateValid(connectionType)) {
				return -1;
			}

			UpdateConfig engineInfo = fetchEngineConf(httpClient, record);
			long current = System.currentTimeMillis();
			record.setFetchCost(current - updateNow);

			progress = 4;

			if (!isUpdateValid(connectionType)) {
				return -1;
			}

			UpdateConfig sigInfo = fetchSiglibConf(httpClient, record);

			progress = 8;

			UpdateTask task = buildTask(engineInfo, sigInfo);

			progress = 12;

			throwIfCancelled();

			// Traffic is the sum of both declared sizes. A part that needs no update keeps size 0.
			// For example, engine 0 plus signatures 204800 gives 204800 bytes.
			trafficSize = (int) (task.engineSize + task.siglibSize);

			long updateDuration = System.currentTimeMillis();
			current = updateDuration - current;
			record.setEngineCost(current);

			record.setStep(record.getConnectionType() + 4);
			record.setConfigUrl(task.engineUrl);

			if (!isUpdateValid(connectionType)) {
				return -1;
			}

			boolean engineInstalled;
			// With no engine URL, the range 13–31 is skipped. The run only continues if the engine
			// did not need updating.
			if (task.engineUrl == null) {
				advanceProgress(13, 31);
				engineInstalled = !task.engineNeeded;
			} else {
				HttpRequest request = new HttpRequest(task.engineUrl);
				HttpResponse response = createHttpClient().execute(request);
				int statusCode = response.getStatusCode();
				if (statusCode != 200) {
					HttpStatusException httpError = new HttpStatusException(String.valueOf(statusCode));
					httpError.markEngineFailed();
					response.getBody().close();
					throw httpError;
				}

				HttpBody body = response.getBody();
				InputStream inputStream = body.getStream();

				throwIfCancelled();

				// Range 13–27 for the engine download. A result of 1 means an IO failure or a null
				// stream.
				int written = writeToFile(inputStream, task.engineTempPath, 13, 27, task.engineSize);
				body.close();
				if (written == 1) {
					FileCleaner.delete(task.engineTempPath);
					WriteException e = new WriteException("write engine file failed.");
					e.markEngineFailed();
					throw e;
				}

				throwIfCancelled();

				// Progress moves to 29 whether the checksum passes or not. On a mismatch, the temp
				// file is deleted before the exception is thrown.
				if (!checksumMatches(task.engineChecksum, task.engineTempPath)) {
					progress = 29;
					FileCleaner.delete(task.engineTempPath);
					ChecksumException e = new ChecksumException("checksum engine failed.");
					e.markEngineFailed();
					throw e;
				} else {
					progress = 29;
				}

				// The temp file is deleted whether or not the install succeeds. Only a return
				// value of 1 counts as success.
				int result = engine.installPackage(task.engineTempPath, task.engineVersion);
				FileCleaner.delete(task.engineTempPath);

				if (result != 1) {
					InstallException error = new InstallException("native install engine failed.");
					error.markEngineFailed();
					throw error;
				}

				progress = 31;
				engineInstalled = true;
			}

			if (!engineInstalled) {
				return -1;
			}

			record.setEnginePath(task.engineVersion);

			throwIfCancelled();

			current = updateDuration;
			updateDuration = System.currentTimeMillis();
			current = updateDuration - current;
			record.setInstallCost(current);

			// Stage 8 marks the signature download phase for error classification.
			record.setStep(record.getConnectionType() + 8);
			record.setConfigUrl(task.siglibUrl);

			if (!isUpdateValid(connectionType)) {
				return -1;
			}

			boolean siglibInstalled;
			// Same skip logic as the engine: progress jumps to 99, and the run continues only if
			// the signature library was not needed.
			if (TextUtils.isEmpty(task.siglibUrl)) {
				advanceProgress(32, 99);
				siglibInstalled = !task.siglibNeeded;
			} else {
				HttpRequest request = new HttpRequest(task.siglibUrl);
				HttpResponse response = createHttpClient().execute(request);
				int statusCode = response.getStatusCode();
				if (statusCode != 200) {
					HttpStatusException httpError = new HttpStatusException(String.valueOf(statusCode));
					httpError.markSiglibFailed();
					response.getBody().close();
					throw httpError;
				}

				HttpBody body = response.getBody();
				InputStream inputStream = body.getStream();

				throwIfCancelled();

				// The signature download uses the wider range 32–95.
				int written = writeToFile(inputStream, task.siglibTempPath, 32, 95, task.siglibSize);
				body.close();
				if (written == 1) {
					FileCleaner.delete(task.siglibTempPath);
					WriteException e = new WriteException("write siglib file failed.");
					e.markSiglibFailed();
					throw e;
				}

				throwIfCancelled();

				if (!checksumMatches(task.siglibChecksum, task.siglibTempPath)) {
					progress = 97;
					FileCleaner.delete(task.siglibTempPath);
					ChecksumException e = new ChecksumException("checksum siglib failed.");
					e.markSiglibFailed();
					throw e;
				} else {
					progress = 97;
				}

				// The signature package is installed together with the declared `file_type`.
				int result = engine.installPackageWithKey(task.siglibTempPath, task.siglibVersion, task.siglibFileType);
				FileCleaner.delete(task.siglibTempPath);

				if (result != 1) {
					InstallException error = new InstallException("native install siglib failed.");
					error.markSiglibFailed();
					throw error;
				}

				progress = 99;
				siglibInstalled = true;
			}

			if (!siglibInstalled) {
				return -1;
			}

			record.setSiglibVersion(task.siglibVersion);

			current = updateDuration;
			updateDuration = System.currentTimeMillis();
			current = updateDuration - current;
			record.setSiglibInstallCost(current);

			success = true;
			record.setResultCode("00000");
		} catch (IOException e) {
			e.printStackTrace();
			recordException(e, record);
		} catch (UpdateException e) {
			e.printStackTrace();
			recordFailure(e, record);
		} finally {
			// Progress always ends at 100, even on failure or an early return. `getProgress`
			// reports it only while `updating` is still true.
			progress = 100;
			engine.logRecord(record);
		}

		// Any failure reports -1, even though the traffic size was already computed.
		if (!success)
			trafficSize = -1;
		else {
			Log.println(Log.INFO, "AVLEngine", "Complete: Update");
			Log.println(Log.INFO, "AVLEngine", "Data traffic consumed:" + trafficSize + "bytes");
		}

		return trafficSize;
	}

	/**
	 * <p>
	 * 取消信号
	 * 
	 * @return true表示接收到取消信号
	 */
	private boolean consumeCancel() {
		boolean isCancelled = false;
		// Reading and clearing the flag in one step means a single cancel request stops only one
		// operation.
		synchronized (cancelLock) {
			if (cancelRequested) {
				cancelRequested = false;
				isCancelled = true;
			}
		}
		return isCancelled;
	}

	/**
	 * <p>
	 * 检查是否需要取消当前操作
	 */
	private void throwIfCancelled() throws UpdateException {
		// Raised as an `UpdateException`, so it follows the same record path as other update
		// failures.
		if (consumeCancel()) {
			throw new CancelledException();
		}
	}

	/**
	 * <p>
	 * 创建默认的HTTP客户端
	 * 
	 * @return 默认HTTP客户端
	 */
	private static HttpClient createHttpClient() {
		// Each call builds a new client with 10-second connect and read timeouts and caching
		// disabled.
		HttpConfig config = new HttpConfig();
		HttpSettings.setDefaults(config);
		HttpSettings.setConnectTimeout(config, 10000);
		HttpSettings.setReadTimeout(config, 10000);
		HttpSettings.setNoCache(config);

		return new HttpClientImpl(config);
	}

	/**
	 * 取消当前检查或更新的操作.
	 * 
	 * <b>注意:</b> <br/>
	 * 取消操作将有一定的延迟 <br/>
	 * 
	 * @return 返回-1表示当前无动作,返回0表示已发出取消信号
	 */
	public final int requestCancel() {
		int result = 0;
		// The cancel flag is set only while a check or an update is running; otherwise the method
		// returns -1 and leaves the flag as it is.
		if (checking || updating) {
			synchronized (cancelLock) {
				cancelRequested = true;
			}
		} else {
			result = -1;
		}

		return result;
	}

	public final boolean isChecking() {
		return checking;
	}

	/**
	 * 查询是否正在更新.
	 * 
	 * @return 返回更新状态
	 */
	public final boolean isUpdating() {
		return updating;
	}

	/**
	 * 查询当前更新进度.
	 * 
	 * @return 返回当前更新的进度,-1表示没有正在进行的更新
	 */
	public final int getProgress() {
		// Checks do not move progress, so this is -1 outside `update()`.
		return updating ? progress : -1;
	}

	/**
	 * 检查是否需要更新.<br/>
	 * 该方法不能重入,已有检查在进行时返回null.
	 * 
	 * @return 返回检查结果
	 * @see UpdateResult
	 */
	public final UpdateResult checkForUpdate() {
		// Test-and-set under the lock, so a second concurrent call gets null at once instead of
		// waiting.
		synchronized (checkLock) {
			if (checking) {
				return null;
			}
			checking = true;
		}

		UpdateResult result = queryUpdateInfo();

		synchronized (checkLock) {
			checking = false;
			// Clears any cancel request that was never consumed, so it cannot cancel a later run.
			cancelRequested = false;
		}

		return result;
	}

	/**
	 * 开始引擎及病毒库更新动作.
	 * 
	 * <b>注意:</b><br/>
	 * 当前接口调用会导致线程阻塞 <br/>
	 * 
	 * @return 返回-1表示已有更新在进行或更新失败; 否则返回更新消耗的流量字节数
	 */
	public final int update() {
		// A concurrent second call returns -1 at once, the same value that a failure returns.
		synchronized (updateLock) {
			if (updating) {
				return -1;
			}
			updating = true;
		}

		int result = performUpdate();

		synchronized (updateLock) {
			updating = false;
			// Any unconsumed cancel request is dropped when the update finishes.
			cancelRequested = false;
		}

		return result;
	}

	/**
	 * <p>
	 * 获取病毒库更新配置
	 * 
	 * @param httpClient
	 *            HTTP客户端
	 * @param record
	 *            更新流程监控记录器
	 * @return 病毒库更新配置
	 */
	private UpdateConfig fetchSiglibConf(HttpClient httpClient, UpdateRecord record)
			throws IOException, UpdateException {
		record.setStep(record.getConnectionType() + 2);

		String siglibVer = engine.getSigLibVersion();
		record.setSiglibQuery(siglibVer);

		String url = engine.getSigConfigPath(siglibVer);
		record.setConfigUrl(url);
		if (TextUtils.isEmpty(url)) {
			String errorMsg = null;
			if (TextUtils.isEmpty(siglibVer)) {
				errorMsg = "get siglib version falied.";
			} else {
				errorMsg = "get siglib conf url falied.";
			}
			FetchException fetchErr = new FetchException(errorMsg);
			fetchErr.markSiglibFailed();
			throw fetchErr;
		}

		// The argument 1 marks any HTTP failure as a signature library failure.
		return fetchConf(httpClient, url, 1);
	}

	/**
	 * <p>
	 * 记录更新流程故障
	 * 
	 * @param error
	 *            更新流程故障
	 * @param record
	 *            更新流程故障记录器
	 */
	private static void recordFailure(UpdateException error, UpdateRecord record) {
		// Copies the exception's own code and message into the record; no error report is
		// submitted.
		record.setResultCode(error.getCode());
		record.setErrorMessage(error.getMessage());
	}

	/**
	 * <p>
	 * 记录更新流程异常
	 * 
	 * @param error
	 *            更新流程异常
	 * @param record
	 *            更新流程故障记录器
	 */
	private static void recordException(Exception error, UpdateRecord record) {
		String errorCode = null;
		if (error instanceof MalformedURLException) {
			// 0202 is used for malformed URLs, and 0201 for every other IO failure.
			errorCode = "0202";
		} else {
			errorCode = "0201";
		}

		String classify = null;
		// The stage says which module failed: 2 (signature config) or 8 (signature download) gives
		// class 2, and every other stage gives class 1. For example, connection type 3 with step
		// 11 gives stage 8, class 2.
		int stage = record.getStep() - record.getConnectionType();
		if (stage == 2 || stage == 8) {
			classify = "2"; // 病毒库模块异常
		} else {
			classify = "1"; // 引擎模块异常
		}

		String fullCode = ErrorCodes.build(classify, errorCode);

		record.setResultCode(fullCode);

		// A separate `ErrorRecord` carrying the built code and the cause is also submitted to
		// `ReportManager`.
		String resultCode = record.getResultCode();
		ErrorRecord copy = new ErrorRecord();
		copy.setTime(System.currentTimeMillis());
		copy.setCause(error);
		copy.setCode(resultCode);
		ReportManager.submit(copy);
	}

	/**
	 * <p>
	 * 检查指定的网络类型是否有效
	 * 
	 * @param connectionType
	 *            网络类型
	 * @return true表示网络类型有效
	 */
	private boolean isUpdateValid(int connectionType) {
		// Returns false only when the current connection type is 0 and differs from the type
		// recorded at the start; any other nonzero current type passes.
		int state = engine.getConnectionType();
		if (state == connectionType || state != 0) {
			return true;
		}
		return false;
	}

	private static boolean checksumMatches(String exceptSum, String fileName) {
		// Compares the file's MD5 with the expected value by exact string equality; if either
		// value is null, the check fails.
		String fileSum = FileMd5.getMd5Digest(fileName);
		return fileSum != null && exceptSum != null && exceptSum.equals(fileSum)
				? true
				: false;
	}
}
