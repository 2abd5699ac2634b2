/*
 * Holds one archive job passed between components: its paths, archive options and running progress
 * counters, and ships them across process boundaries as a Parcelable. Three constructors build a
 * job from paths or a File and derive sourceFile and destDir from them. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * Fields not written to the parcel, such as archiveName, tempPath and the paused, skipped,
 * deleted, verified, cancelled and completed flags, return to their defaults on the receiving
 * side.
 */
package org.test.flashtest.serviceback.data;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import components.NamedFile;

import java.io.File;
import java.util.ArrayList;

public class UnZipWork implements Parcelable {
	public int kind;
	public String status;
	/** Name of the archive being extracted. */
	public String archiveName;
	public String label;
	public String fileName;

	public long totalSize;
	public long currentSize;
	public long currentCount;
	public long totalCount;
	public int errorCode;

	public int workId;

	/** 압축을 풀어주려는 대상 파일 또는 디렉토리 */
	public File sourceFile;
	/** 압축이 풀려진 결과 디렉토리 */
	public File destDir;
	/** 압축풀기 결과 목적지 경로 */
	public String destPath;
	/** 압축풀기 대상 파일 경로 또는 폴더 경로 */
	public String sourcePath;
	public boolean fastMode;

	/** 압축항목 목록 */
	public ArrayList<String> entries;

	public boolean finished = false;
	public boolean running = false;
	public String charset = "";
	public int compressionLevel;
	public long splitSize;
	public int archiveType;
	public boolean paused = false;

	public String tempPath = "";
	public String archivePassword = "";

	public boolean skipped;

	public boolean deleted;

	public boolean verified;

	public boolean cancelled;
	/** Set by the worker thread once the work has been processed. */
	public boolean completed;

	/**
	 * Replaces all five progress values at once; the argument order matches onProgress in
	 * IUnZipCallback after its id.
	 */
	public void updateProgress(long currentSize, long totalSize, long currentCount, long totalCount, int errorCode) {
		this.totalSize = totalSize;
		this.currentSize = currentSize;
		this.totalCount = totalCount;
		this.currentCount = currentCount;
		this.errorCode = errorCode;
	}

	public UnZipWork(int kind, int workId, String sourcePath, String destPath, ArrayList entries, int archiveType, String charset, String archivePassword,
			int compressionLevel, long splitSize, boolean fastMode) {
		this.kind = kind;
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.entries = entries;
		this.workId = workId;
		this.archiveType = archiveType;
		this.charset = charset;
		this.archivePassword = archivePassword;
		this.compressionLevel = compressionLevel;
		this.splitSize = splitSize;
		this.fastMode = fastMode;
		this.totalSize = 0l;
		this.currentSize = 0l;
		this.totalCount = 0l;
		this.currentCount = 0l;
		// destDir and sourceFile are derived once here; later changes to destPath or sourcePath do
		// not update them.
		this.destDir = new File(destPath);
		this.sourceFile = new File(sourcePath);
	}

	/**
	 * Leaves entries null and compressionLevel, splitSize and fastMode at zero or false, while
	 * archivePassword keeps its field initializer.
	 */
	public UnZipWork(int kind, int workId, String sourcePath, String destPath, int archiveType, String charset) {
		this.kind = kind;
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.workId = workId;
		this.archiveType = archiveType;
		this.charset = charset;
		this.totalSize = 0l;
		this.currentSize = 0l;
		this.totalCount = 0l;
		this.currentCount = 0l;
		this.destDir = new File(destPath);
		if (sourcePath.startsWith("content://")) {
			this.sourceFile = new NamedFile(Environment.getExternalStorageDirectory(), sourcePath);
		} else {
			this.sourceFile = new File(sourcePath);
		}
	}

	public UnZipWork(int kind, int workId, File sourceFile, String destPath, int archiveType, String charset) {
		this.kind = kind;
		this.sourcePath = sourceFile.getAbsolutePath();
		this.destPath = destPath;
		this.workId = workId;
		this.archiveType = archiveType;
		this.charset = charset;
		this.totalSize = 0l;
		this.currentSize = 0l;
		this.totalCount = 0l;
		this.currentCount = 0l;
		this.destDir = new File(destPath);
		// A NamedFile is kept as given, while any other File is replaced by a new File built from
		// its absolute path.
		if (sourceFile instanceof NamedFile) {
			this.sourceFile = sourceFile;
		} else {
			this.sourceFile = new File(sourcePath);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Booleans are written as the ints 1 or 0; keep this order identical to the reads in
		// UnZipWork(Parcel).
		out.writeInt(kind);
		out.writeString(status);
		out.writeString(sourcePath);
		out.writeString(destPath);
		out.writeInt(finished ? 1 : 0);
		out.writeInt(workId);
		out.writeInt(running ? 1 : 0);
		out.writeString(fileName);
		out.writeLong(currentSize);
		out.writeLong(totalSize);
		out.writeString(label);
		out.writeLong(currentCount);
		out.writeLong(totalCount);
		out.writeInt(archiveType);
		out.writeString(charset);
		out.writeInt(errorCode);
		out.writeLong(splitSize);
		out.writeInt(compressionLevel);
		out.writeInt(fastMode ? 1 : 0);
		out.writeStringList(entries);
		out.writeString(archivePassword);
	}

	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public UnZipWork[] newArray(int len) {
			return new UnZipWork[len];
		}

		@Override
		public UnZipWork createFromParcel(Parcel source) {
			return new UnZipWork(source);
		}
	};

	public UnZipWork(Parcel source) {
		kind = source.readInt();
		status = source.readString();
		sourcePath = source.readString();
		destPath = source.readString();
		finished = source.readInt() == 1;
		workId = source.readInt();
		running = source.readInt() == 1;
		fileName = source.readString();
		currentSize = source.readLong();
		totalSize = source.readLong();
		label = source.readString();
		currentCount = source.readLong();
		totalCount = source.readLong();
		archiveType = source.readInt();
		charset = source.readString();
		errorCode = source.readInt();
		splitSize = source.readLong();
		compressionLevel = source.readInt();
		fastMode = source.readInt() == 1;
		// createStringArrayList pairs with writeStringList above, so a null list written by the
		// shorter constructors comes back null.
		entries = source.createStringArrayList();
		archivePassword = source.readString();
		// The files are rebuilt as plain File objects from the transmitted paths, so a NamedFile
		// source arrives as an ordinary File.
		this.destDir = new File(destPath);
		this.sourceFile = new File(sourcePath);
	}

	public void clear() {
	}
}
