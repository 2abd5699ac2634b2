/*
 * Scans a run of IPv4 addresses built from a prefix plus a host number, pinging each through the
 * system ping command and recording responders as HostInfo2 entries. scanRange drives the loop:
 * ping starts the process and an OutputReader thread that appends to hosts when a reply line
 * appears, then queryNetBios asks for NetBIOS names and stores them in the static nameCache. After
 * each address the handler receives message 1. getHosts later copies cached names onto the
 * collected hosts and returns that list.
 */
package solrelia.discover;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import hosts.HostInfo2;

import org.test.flashtest.netscan.fragment.IPListFragment;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

import jcifs.netbios.NbtAddress;

public class DiscoverTask implements Runnable {
	private IPListFragment.UIHandler handler;
	private String prefix;
	private Integer startHost;
	private Integer hostCount;
	/**
	 * Appended by OutputReader threads, which run alongside the scan thread; each reader adds at
	 * most one entry for its address.
	 */
	private List hosts;
	/**
	 * Static, so names found by any task are seen by every instance's getHosts; nothing in this
	 * class removes entries.
	 */
	private static Hashtable nameCache = new Hashtable(); // key : IP Address,
															// Object : String[]
															// of NAME,SERVICE
															// TYPE, WORKGROUP,
															// DOMAIN

	public DiscoverTask(IPListFragment.UIHandler handler, String prefix, Integer start, Integer number) {
		this.handler = handler;
		this.prefix = prefix;
		startHost = start;
		hostCount = number;
		hosts = new LinkedList();
	}

	private void scanRange() {
		String ipAdd = null;
		for (int i = startHost; i < startHost + hostCount; i++) {
			ipAdd = prefix + "." + i;
			try {
				ping(ipAdd);
				// Tests whether hosts holds any entry yet, not whether this particular address
				// answered.
				if (hosts.size() > 0) {
					queryNetBios(ipAdd);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				try {
					// Sent in finally, so the handler gets exactly one message per address whether
					// the probe succeeded or threw.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	/**
	 * Keeps the first non-group name as the host name and the first group name as the workgroup.
	 * Service and domain labels come from the first entry whose name type is above zero and has a
	 * matching case.
	 */
	private void queryNetBios(String ipAdd) {
		try {
			NbtAddress[] ents = NbtAddress.getAllByAddress(ipAdd);
			int len = ents.length;
			String name = "", serviceType = "", workGroup = "", domain = "";
			for (int i = 0; i < len; i++) {
				NbtAddress item = ents[i];
				if (item.getHostName() != null && item.getHostName().length() > 0) {
					if (item.isGroupAddress()) {
						if (TextUtils.isEmpty(workGroup)) {
							workGroup = item.getHostName();
						}
					} else {
						if (TextUtils.isEmpty(name)) {
							name = item.getHostName();
						}
					}
					if (item.isGroupAddress() && TextUtils.isEmpty(domain)) {
						if (item.getNameType() > 0) {
							switch (item.getNameType()) {
							case 0x0000:
								domain = "Domain";
								break;
							case 0x001B:
								domain = "DomainMasterBrowser";
								break;
							case 0x001C:
								domain = "DomainControllers";
								break;
							case 0x001D:
								domain = "MasterBrowser";
								break;
							case 0x001E:
								domain = "DomainAnnounce";
								break;
							}
						}
					} else {
						// Only the first non-group entry with a positive type sets serviceType;
						// later entries leave it as is.
						if (item.getNameType() > 0 && TextUtils.isEmpty(serviceType)) {
							switch (item.getNameType()) {
							case 0x0020:
								serviceType = "FileServer";
								break;
							case 0x0021:
								serviceType = "RASClientService";
								break;
							case 0x0022:
								serviceType = "MSExchangeInterchange";
								break;
							case 0x0023:
								serviceType = "MSExchangeStore";
								break;
							case 0x0024:
								serviceType = "MSExchangeDirectory";
								break;
							case 0x0006:
								serviceType = "RASServer";
								break;
							case 0x0003:
								serviceType = "RemoteMessenger";
								break;
							case 0x0001:
								serviceType = "Messenger";
								break;
							case 0x0000:
								serviceType = "WorkStation";
								break;
							case 0x0043:
								serviceType = "SMSClientRemoteControl";
								break;
							case 0x0044:
								serviceType = "SMSAdminRemoteControl";
								break;
							case 0x0045:
								serviceType = "SMSClientRemoteChat";
								break;
							case 0x0046:
								serviceType = "SMSClientRemoteTransfer";
								break;
							case 0x0042:
								serviceType = "McCaffeeAntiVirus";
								break;
							case 0x1B:
								serviceType = "DomainMasterBrowser";
								break;
							case 0x1C:
								serviceType = "DomainControllers";
								break;
							case 0x1D:
								serviceType = "MasterBrowser";
								break;
							case 0x1E:
								serviceType = "DomainAnnounce";
								break;
							case 0x30:
								serviceType = "ModemSharingService";
								break;
							case 0x31:
								serviceType = "ModemSharingClient";
								break;
							case 0x6A:
								serviceType = "MSExchangeIMC";
								break;
							case 0x87:
								serviceType = "MSExchangeMTA";
								break;
							case 0xBE:
								serviceType = "NetworkMonitorAgent";
								break;
							case 0xBF:
								serviceType = "NetworkMonitorApp";
								break;
							case 0x4C:
								serviceType = "DECPathworksService";
								break;
							case 0x2B:
								serviceType = "LotusNotesServerService";
								break;
							default:
								// Unlisted types are kept as hex text, so type 5 becomes "0x5".
								serviceType = "0x" + Integer.toHexString(item.getNameType());
								break;
							}
						}
					}
				}
			}
			// Nothing is cached when no unique name was found or the name just echoes the address,
			// so getHosts then leaves that host unnamed.
			if (StringUtils.isNotEmpty(name) && !ipAdd.equals(name)) {
				nameCache.put(ipAdd, new String[] { name, serviceType, workGroup, domain });
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Sends one echo request with a two-second reply wait. Failures only go to the log; hosts
	 * changes only through the reader thread.
	 */
	private void ping(String ipAdd) throws IOException {
		String cmd = "ping -c 1 -W 2 " + ipAdd;
		Process process = Runtime.getRuntime().exec(cmd);
		InputStream is = process.getInputStream();
		// Output is read on a separate thread, which adds the address to hosts as soon as ping
		// prints a reply line.
		OutputReader outStreamReader = new OutputReader(is, ipAdd);
		outStreamReader.start();
		boolean isAlive = true;
		int count = 0;
		int exitValue = 0;
		// poll the exit value, killing the process after 300 tries
		while (isAlive) {
			try {
				count++;
				// Each failed poll sleeps 10 ms, so the process is destroyed after roughly three
				// seconds of waiting.
				if (count > 300) {
					isAlive = false;
					try {
						process.destroy();
						isAlive = false;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
				// Throws IllegalThreadStateException while the process still runs, which sends the
				// loop to the sleep branch.
				exitValue = process.exitValue();
				isAlive = false;
			} catch (IllegalThreadStateException exp) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				} catch (Exception e) {
					AppLog.logThrowable(e);
					isAlive = false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				isAlive = false;
			}
		}
		try {
			if (exitValue != 0) {
				AppLog.logError("DiscoverRunner", "Exit code " + exitValue + ", " + ipAdd);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			try {
				// The reader gets a moment to take ping's reply line before the stream is closed;
				// closing it then ends a readLine still blocked in the reader thread.
				outStreamReader.join(500);
				is.close();
				process.getErrorStream().close();
				process.getOutputStream().close();
			} catch (Exception e1) {
				AppLog.logThrowable(e1);
			}
		}
	}

	/**
	 * Changes the HostInfo2 objects in place and returns the live list itself rather than a copy.
	 */
	public List getHosts() {
		Iterator iterator = hosts.iterator();
		HostInfo2 item = null;
		while (iterator.hasNext()) {
			item = (HostInfo2) iterator.next();

			String[] output = (String[]) nameCache.get(item.getInetAddress().getHostAddress());
			if (output != null && output.length > 0 && StringUtils.isNotEmpty(output[0])) {
				item.setName(output[0]);
			}
		}
		return hosts;
	}

	/**
	 * Reads ping's stdout on its own thread so the polling loop in ping is never blocked by a
	 * readLine call.
	 */
	class OutputReader extends Thread {
		private String address;
		private BufferedReader reader;

		public OutputReader(InputStream inputStream, String ipAddress) {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			address = ipAddress;
		}

		public void run() {
			super.run();
			HostInfo2 hostInfo = null;
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					AppLog.logDebug("DiscoverRunner", line);
					if (!line.contains(" bytes from ")) {
						continue;
					}
					// The address is a numeric literal, so getByName just parses it and does not
					// perform a name lookup.
					InetAddress add = InetAddress.getByName(address);
					hostInfo = new HostInfo2();
					hostInfo.setInetAddress(add);
					hosts.add(hostInfo);
					// Stops after the first reply line, so an address adds at most one entry no
					// matter how much ping prints.
					break;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	public void run() {
		scanRange();
		
	}
}
