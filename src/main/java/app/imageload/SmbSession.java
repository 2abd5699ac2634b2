package app.imageload;

import android.text.TextUtils;

import jcifs.smb.NtlmPasswordAuthentication;

public class SmbSession {
	private static SmbSession instance = new SmbSession();
	private String user;
	private String password;
	private String url;
	private NtlmPasswordAuthentication auth;
	// Private constructor to prevent instantiation
	private SmbSession() {
	}

	// Method to get the singleton instance
	public static SmbSession getInstance() {
		return instance;
	}

	public NtlmPasswordAuthentication getAuth() {
		return auth;
	}

	public String getUrl() {
		return url;
	}

	public void setFromEntry(SmbServerEntry entry) {
		// Set the credentials and URL directly from the entry
		setCredentials(entry.getUserName(), entry.getPassword());
		setUrl("smb://" + entry.getName());
	}

	/**
	 * When both user and password are empty, the shared ANONYMOUS value is used. Otherwise a new
	 * authentication is built with a null domain.
	 */
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
		if (TextUtils.isEmpty(user) && TextUtils.isEmpty(this.password)) {
			this.auth = NtlmPasswordAuthentication.ANONYMOUS;
		} else {
			this.auth = new NtlmPasswordAuthentication(null, user, password);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
