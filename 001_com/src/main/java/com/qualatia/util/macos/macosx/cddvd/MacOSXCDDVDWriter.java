/*
 * Runs a disc-recording helper process and talks to it over its standard input and output using a
 * text protocol of one-letter tags and hex-length-prefixed fields. Each public operation goes
 * through execCommand, which writes a command line, registers a CDDVDCommand in
 * outstandingCommands and returns it. The caller then usually blocks in getResultCode until the
 * reader thread in run parses the matching 'C' reply. The same reader thread also handles
 * unsolicited messages: device appear, disappear and status updates maintain the devices table and
 * fire events, and burn progress updates per-slot indicators and device burn states that
 * burnVolume polls. The constructor waits for the reader thread to launch the helper before it
 * sends anything. When the stream ends, pending commands are failed and registered burns are
 * marked failed.
 */
package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.BitTwiddle;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.EventDeliverySupport;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceAppeared;
import com.qualatia.util.discburning.BurnDeviceDisappeared;
import com.qualatia.util.discburning.BurnDeviceEventAdapter;
import com.qualatia.util.discburning.BurnDeviceEventListener;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.BurnProgressIndicator;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.BurnState;
import com.qualatia.util.discburning.BurnVolume;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXHFSFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXSystemInfo;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Burns CDs and DVDs by communicating with the IndelibleDiscRecorder helper application.
 */
public class MacOSXCDDVDWriter implements DiscBurning, Runnable
{
	
	/**
	 * Writer to the helper's standard input. It is assigned by run on the reader thread and
	 * written only under the lock on this, inside execCommand.
	 */
	private PrintWriter cdOutStream;
	/**
	 * Receives a copy of every command string sent, but only when debugToFile is set; execCommand
	 * checks it for null.
	 */
	private PrintWriter debugOutStream;
	/**
	 * Directory the helper is taken to be in while files are added. Only setCurrentDirectory moves
	 * it, using U and C commands, and it starts at the root. It is a single field shared by every
	 * volume built through this writer.
	 */
	private FilePath currentDirectory;
	private Logger logger;
	private Thread indelibleDiscRecorderThread;
	/**
	 * Known drives keyed by ID. The reader thread fills and empties it on 'A' and 'D' messages;
	 * getBurningDevices, getBurnDeviceForID and close read it.
	 */
	private Hashtable<BurnDeviceID, BurnDevice> devices;
	private EventDeliverySupport deliverySupport;
	/**
	 * Commands sent but not yet answered, keyed by command number. It is also the monitor used for
	 * queue-full waits in execCommand and for the shutdown cleanup in run.
	 */
	private Hashtable<Integer, CDDVDCommand> outstandingCommands;
	/**
	 * Incremented under the lock on this, so each command in a session gets a distinct number that
	 * run uses to match its reply.
	 */
	private int nextCommandNum;
	private boolean debugToFile = false;
	private boolean isBurning = false;
	/**
	 * burnProgress, burnDevices and burnStatus are parallel arrays indexed by the burn number the
	 * helper returns for a B command. Slot n holds the progress indicator, the drive and the
	 * latest status dictionary of that burn.
	 */
	private BurnProgressIndicator[] burnProgress;
	private MacOSXCDDVDDevice[] burnDevices;
	private Hashtable<String, Object>[] burnStatus;
	private CheckCorrectDispatchThread checker;
	/**
	 * Set true under the lock by run once the helper process has launched, and false in run's
	 * finally block. The constructor waits for it, and execCommand refuses to send while it is
	 * false.
	 */
	private boolean backendRunning = false;
	/**
	 * Size of the per-burn slot arrays. Burn numbers at or above this are rejected by burnVolume
	 * and ignored by run.
	 */
	public static final int kMaxSimultaneousBurns = 8;
	
	/**
	 * execCommand blocks the sender while more than this many commands are unanswered.
	 */
	private static final int kMaxOutstandingCommands = kMaxSimultaneousBurns;
	
	/**
	 * These keys and values are the exact strings exchanged with the helper in status and
	 * burn-property dictionaries, so they must match what the helper sends and expects.
	 */
	public static final String kDRStatusStateKey = "DRStatusStateKey";

	public static final String kDRStatusStateDone = "DRStatusStateDone";

	public static final String kDRStatusStateErasing = "DRStatusStateErasing";

	public static final String kDRStatusStateFailed = "DRStatusStateFailed";

	public static final String kDRStatusStateFinishing = "DRStatusStateFinishing";

	public static final String kDRStatusStateNone = "DRStatusStateNone";

	public static final String kDRStatusStatePreparing = "DRStatusStatePreparing";

	public static final String kDRStatusStateSessionClose = "DRStatusStateSessionClose";

	public static final String kDRStatusStateSessionOpen = "DRStatusStateSessionOpen";

	public static final String kDRStatusStateTrackClose = "DRStatusStateTrackClose";

	public static final String kDRStatusStateTrackOpen = "DRStatusStateTrackOpen";

	public static final String kDRStatusStateTrackWrite = "DRStatusStateTrackWrite";

	public static final String kDRStatusStateVerifying = "DRStatusStateVerifying";

	public static final String kDRStatusPercentCompleteKey = "DRStatusPercentCompleteKey";
	public static final String kDRBurnAppendableKey = "DRBurnAppendableKey";
	public static final String kDRBurnCompletionActionEject = "DRBurnCompletionActionEject";
	public static final String kDRBurnCompletionActionKey = "DRBurnCompletionActionKey";

	public static final String kDRBurnCompletionActionMount = "DRBurnCompletionActionMount";

	public static final String kDRBurnDoubleLayerL0DataZoneBlocksKey = "DRBurnDoubleLayerL0DataZoneBlocksKey";
	public static final String kDRBurnFailureActionEject = "DRBurnFailureActionEject";

	public static final String kDRBurnFailureActionKey = "DRBurnFailureActionKey";

	public static final String kDRBurnFailureActionNone = "DRBurnFailureActionNone";

	public static final String kDRBurnOverwriteDiscKey = "DRBurnOverwriteDiscKey";

	public static final String kDRBurnRequestedSpeedKey = "DRBurnRequestedSpeedKey";

	public static final String kDRBurnStatusChangedNotification = "DRBurnStatusChangedNotification";

	public static final String kDRBurnStrategyCDRaw = "DRBurnStrategyCDRaw";

	public static final String kDRBurnStrategyCDSAO = "DRBurnStrategyCDSAO";

	public static final String kDRBurnStrategyCDTAO = "DRBurnStrategyCDTAO";

	public static final String kDRBurnStrategyDVDDAO = "DRBurnStrategyDVDDAO";

	public static final String kDRBurnStrategyIsRequiredKey = "DRBurnStrategyIsRequiredKey";

	public static final String kDRBurnStrategyKey = "DRBurnStrategyKey";

	public static final String kDRBurnTestingKey = "DRBurnTestingKey";

	public static final String kDRBurnUnderrunProtectionKey = "DRBurnUnderrunProtectionKey";

	public static final String kDRBurnVerifyDiscKey = "DRBurnVerifyDiscKey";

	public static final String kDRCDTextKey = "DRCDTextKey";

	public static final String kDRMediaCatalogNumberKey = "DRMediaCatalogNumberKey";

	public static final String kDRSynchronousBehaviorKey = "DRSynchronousBehaviorKey";
	
	/**
	 * One request sent to the helper, used as a one-shot completion latch. The reader thread fills
	 * in the result through setResults, and callers block in getResultCode or waitForCompletion
	 * until then.
	 */
	class CDDVDCommand
	{
		public CDDVDCommand(int commandNum)
		{
			this.commandNum = commandNum;
		}
		
		int commandNum;
		int resultCode;
		String extendedResults;
		boolean finished = false;
		
		/**
		 * Called on the reader thread for a 'C' reply, or from run's finally block with -1 when
		 * the connection is lost. It wakes every thread waiting on this command.
		 */
		public synchronized void setResults(int resultCode, String extendedResults)
		{
			this.resultCode = resultCode;
			this.extendedResults = extendedResults;
			finished = true;
			notifyAll();
		}
		
		/**
		 * Blocks until the reply arrives. An interrupt during the wait yields -1, the same code
		 * used for helper-side exceptions and lost connections.
		 */
		public int getResultCode()
		{
			try
			{
				waitForCompletion();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				return -1;
			}
			return resultCode;
		}
		
		public String getExtendedResults()
		{
			return extendedResults;
		}
		
		/**
		 * Returns at once if setResults already ran; otherwise it waits on this object's monitor.
		 */
		public synchronized int waitForCompletion() throws InterruptedException
		{
			if (!finished)
				wait();
			return resultCode;
		}
		
		/**
		 * Equality and the hash use only the command number, the same value used as the Integer
		 * key in outstandingCommands.
		 */
		public boolean equals(Object arg0)
		{
			if (arg0 instanceof CDDVDCommand && ((CDDVDCommand) arg0).commandNum == commandNum)
				return true;
			return false;
		}
		
		public int hashCode()
		{
			return commandNum;
		}
	}
	/**
	 * Same as the three-argument form without the debug copy of commands.
	 */
	public MacOSXCDDVDWriter(Logger inLogger, CheckCorrectDispatchThread checker) throws IOException
	{
		this(inLogger, checker, false);
	}
	
	/**
	 * Creates the shared tables and burn slots, then starts the daemon reader thread, which
	 * launches the helper. It waits for run to set backendRunning and throws IOException if that
	 * does not happen. Otherwise it sends an L command and blocks until that command is answered.
	 */
	public MacOSXCDDVDWriter(Logger inLogger, CheckCorrectDispatchThread checker, boolean debugToFile) throws IOException
	{
		logger = inLogger;
		this.checker = checker;
		devices = new Hashtable<BurnDeviceID, BurnDevice>();
		currentDirectory = FilePath.getFilePath("/");
		deliverySupport = new EventDeliverySupport(null);
		outstandingCommands = new Hashtable<Integer, CDDVDCommand>();
		burnProgress = new BurnProgressIndicator[kMaxSimultaneousBurns];
		burnDevices = new MacOSXCDDVDDevice[kMaxSimultaneousBurns];
		burnStatus = new Hashtable[kMaxSimultaneousBurns];
		this.debugToFile = debugToFile;
		if (debugToFile)
			debugOutStream = new PrintWriter(new OutputStreamWriter(new FileOutputStream("/tmp/cd-cmds"), "UTF-8"));
		indelibleDiscRecorderThread = new Thread(this, "IndelibleDiscRecorder");
		// A daemon thread, so a reader still blocked on the helper's output does not keep the JVM
		// running.
		indelibleDiscRecorderThread.setDaemon(true);
		indelibleDiscRecorderThread.start();
		
		// Wait for the backend to start or 10 seconds to expire
		long timeWaited = 0;
		try
		{
			// The loop ends when backendRunning is set or when a single wait lasts ten seconds or
			// more, because timeWaited holds only the latest wait's length. The wait pairs with
			// the notifyAll in run under the same lock.
			while (timeWaited < 10000 && !backendRunning)
			{
				synchronized(this)
				{
					long startWait = System.currentTimeMillis();
					wait(10000);
					long endWait = System.currentTimeMillis();
					timeWaited = endWait - startWait;
					logger.error("Waited "+timeWaited+" ms for backend to start");
				}
			}
		} catch (InterruptedException e)
		{
			logger.warn("Got interrupted exception while waiting for backend to start");
		}
		// Reached after a timeout or interrupt. It is also reached when run failed to launch the
		// helper, since run then returns before setting the flag.
		if (!backendRunning)
			throw new IOException("Backend failed to start");
		// Asks the helper for the drives already attached; they arrive as 'A' messages, which run
		// adds to devices.
		forceDeviceListing();
		
	}
	
	/**
	 * Body of the reader thread. It launches the helper from the platform helper path and
	 * publishes its stdin as cdOutStream, then signals the constructor. It then loops, reading one
	 * tag byte (skipping whitespace) and dispatching on it, until the helper sends 'X' or reading
	 * fails.
	 */
	public void run()
	{
		FilePath indelibleDiscRecorder = ((MacOSXSystemInfo)SystemInfo.getSystemInfo()).getHelperPath("IndelibleDiscRecorder");
		Process recorderProcess;
		DataInputStream cdInStream;
		try
		{
			String cmd[] = new String[1];
			cmd[0] = indelibleDiscRecorder.toString();
			// If the launch throws, run returns with backendRunning still false, and the
			// constructor's wait ends in its IOException.
			recorderProcess = Runtime.getRuntime().exec(cmd);
			cdOutStream = new PrintWriter(new OutputStreamWriter(recorderProcess.getOutputStream(), "UTF-8"));
			cdInStream = new DataInputStream(recorderProcess.getInputStream());
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught IOException trying to start IndelibleDiscRecorder"), e);
			return;
		}
		boolean helperAppRunning;
		// Setting the flag and calling notifyAll under the lock on this pairs with the
		// constructor's wait(10000) on the same object.
		synchronized(this)
		{
			logger.error("Backend started - notifying!");
			backendRunning = true;
			helperAppRunning = true;
			notifyAll();			
		}
		try
		{
			while(helperAppRunning)
			{
				char readChar;
				do
				{
					// readByte throws EOFException, an IOException, at end of stream, which leaves
					// the loop through the catch and finally blocks. Whitespace between messages,
					// such as line ends, is skipped.
					readChar = (char) cdInStream.readByte();
				} while (readChar > 0 && Character.isWhitespace(readChar))
					;
				logger.debug("Got back readChar "+readChar);
				switch(readChar)
				{
				// A 'C' reply holds eight hex digits of command number and eight of result code.
				// These are followed by an exception name and a reason string when the code is -1,
				// and otherwise by one extended-result string.
				case 'C':
					Integer commandNum = new Integer(readInt(cdInStream));
					String extendedResults;
					int resultCode = readInt(cdInStream);
					if (resultCode == -1)
					{
						String exceptionName = readString(cdInStream);
						String reason = readString(cdInStream);
						extendedResults = exceptionName+"/"+reason;
						logger.error(new ErrorLogMessage("Got exception for command {0} - {1}", exceptionName, reason));
					}
					else
					{
						extendedResults = readString(cdInStream);
					}
					// Replies for numbers not in the table are read and dropped. After the result
					// is set, notifying outstandingCommands wakes any execCommand caller waiting
					// for room in the queue.
					CDDVDCommand completedCommand = outstandingCommands.get(commandNum);
					if (completedCommand != null)
					{
						outstandingCommands.remove(commandNum);
						completedCommand.setResults(resultCode, extendedResults);
						synchronized(outstandingCommands)
						{
							outstandingCommands.notifyAll();
						}
					}
					break;
				// A 'D' message is one device dictionary. The drive is found by its IO registry
				// path key, then removed, and a disappeared event is sent carrying the removed
				// device object.
				case 'D':
					Hashtable<String, Object>removeDevInfo = readDictionary(cdInStream);
					
					String removeIORegStr = (String) removeDevInfo.get("DRDeviceIORegistryEntryPathKey");
					BurnDeviceID removeID = new BurnDeviceID(removeIORegStr);
					if (removeID != null)
					{
						MacOSXCDDVDDevice removeDevice = (MacOSXCDDVDDevice) devices.get(removeID);
						logger.debug("Removing device "+removeDevice+" "+removeID.getBurnDeviceIDStr());
						devices.remove(removeID);
						BurnDeviceDisappeared cddvdDisappearedEvent = new BurnDeviceDisappeared(this, removeDevice);
						deliverySupport.sendEvent(cddvdDisappearedEvent);
					}
					break;
				// An 'A' message is a device info dictionary followed by a status dictionary. The
				// device is added and an appeared event sent only when no device with that ID is
				// already known. A repeat announcement, for example after a forced listing,
				// therefore changes nothing and fires no event.
				case 'A':
					Hashtable<String, Object> addDevInfo = readDictionary(cdInStream);
					
					Hashtable<String, Object> addDevStatus = readDictionary(cdInStream);
					MacOSXCDDVDDevice newDevice = new MacOSXCDDVDDevice(this, addDevInfo, checker);
					newDevice.setStatus(addDevStatus);
					BurnDeviceID addDeviceID = newDevice.getID();
					if (addDeviceID != null)
					{
						if (devices.get(addDeviceID) == null)
						{
							devices.put(addDeviceID, newDevice);
							logger.debug("Adding device "+newDevice+" "+addDeviceID.getBurnDeviceIDStr());
							BurnDeviceAppeared cddvdAppearedEvent = new BurnDeviceAppeared(this, newDevice);
							deliverySupport.sendEvent(cddvdAppearedEvent);
						}
					}
					break;
				// Ends the loop without an error; the finally block still runs.
				case 'X':
					logger.debug("IndelibleDiscRecorder exited cleanly");
					helperAppRunning = false;
					break;
				// An 'S' message is a registry path string followed by info and status
				// dictionaries. The device is looked up by the path inside the info dictionary, so
				// it must already be in devices.
				case 'S':
					String regPath = readString(cdInStream);
					logger.debug(new DebugLogMessage("Got status update for drive "+regPath));
					Hashtable<String, Object> deviceInfo = readDictionary(cdInStream);
					Hashtable<String, Object> deviceStatusInfo = readDictionary(cdInStream);
					String changeDevName = (String) deviceInfo.get("DRDeviceIORegistryEntryPathKey");
					BurnDeviceID changeDevID = new BurnDeviceID(changeDevName);
					MacOSXCDDVDDevice changeDev = (MacOSXCDDVDDevice)devices.get(changeDevID);
					changeDev.setStatus(deviceStatusInfo);
					changeDev.updateInfo(deviceInfo);
					break;
				// A 'B' message is a four-hex-digit burn number and a status dictionary, and it is
				// applied only to slots that burnVolume has registered. Each recognised state sets
				// the device's BurnState, which burnVolume's loop polls. Most states also pass the
				// percent, which arrives as a string, to the matching progress callback. For
				// example, TrackWrite with percent "42.5" calls updateBurnProgress(42.5f) and sets
				// kBurning.
				case 'B':
					int burnNum = readShortInt(cdInStream);
					Hashtable<String, Object> statusInfo = readDictionary(cdInStream);
					if (burnNum < kMaxSimultaneousBurns && burnProgress[burnNum] != null)
					{
						String state = (String) statusInfo.get(kDRStatusStateKey);
						if (state != null)
						{
							if (state.equals(kDRStatusStatePreparing))
							{
								float burnProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnDevices[burnNum].setBurnState(BurnState.kPreparing);
								burnProgress[burnNum].updatePreparingProgress(burnProgressPercent);
								logger.debug("Preparing, status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateErasing))
							{
								logger.debug("Erasing, status = "+statusInfo);
								float burnProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnDevices[burnNum].setBurnState(BurnState.kErasing);
								burnProgress[burnNum].updateErasingProgress(burnProgressPercent);
								logger.debug("Preparing, status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateSessionOpen))
							{
								float SessionOpenProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateSessionOpenProgress(SessionOpenProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kOpeningSession);
								logger.debug("Opening Session - status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateTrackOpen))
							{
								float trackOpenProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateTrackOpenProgress(trackOpenProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kOpeningTrack);
								logger.debug("Opening track - status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateTrackWrite))
							{
								float burnProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateBurnProgress(burnProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kBurning);
								logger.debug("Writing track - status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateTrackClose))
							{
								float trackCloseProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateTrackCloseProgress(trackCloseProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kClosingTrack);
								logger.debug("Closing track - status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateSessionClose))
							{
								float sessionCloseProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateSessionCloseProgress(sessionCloseProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kClosingSession);
								logger.debug("Closing session - status = "+statusInfo);
							}
							if(state.equals(kDRStatusStateVerifying))
							{
								float burnProgressPercent = Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnProgress[burnNum].updateVerifyProgress(burnProgressPercent);
								burnDevices[burnNum].setBurnState(BurnState.kVerifying);
							}
							// Done and Failed map to states outside burnVolume's in-progress list,
							// so either one ends that method's wait loop.
							if (state.equals(kDRStatusStateDone))
							{
								burnDevices[burnNum].setBurnState(BurnState.kBurntMediaMounted);
								logger.warn("Burn completed successfully");
								logger.debug("Burn completed = "+statusInfo);								
							}
							if (state.equals(kDRStatusStateFailed))
							{
								burnDevices[burnNum].setBurnState(BurnState.kBurnFailed);
								logger.warn("Burn failed - status = "+statusInfo);
							}
							if (state.equals(kDRStatusStateFinishing))
							{
								Float.parseFloat((String)statusInfo.get(kDRStatusPercentCompleteKey));
								burnDevices[burnNum].setBurnState(BurnState.kFinishing);
							}
						}
						// The latest dictionary is kept so that a failed burn can report it
						// through MacOSXBurnFailedException.
						burnStatus[burnNum] = statusInfo;
					}
					break;
				default:
					break;
				}
			}
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Caught IOException in event processing loop"), e);
			
		}
		catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Exception/Error in event processing loop"), t);
		}
		finally
		{
			// Clearing backendRunning makes later execCommand calls fail. Each pending command
			// gets -1 and a lost-connection message, so blocked callers wake. Each registered burn
			// slot is marked failed, so burnVolume loops end on their next check. Removing through
			// the values iterator also removes the entries from the table.
			synchronized(outstandingCommands)
			{
				backendRunning = false;
				Collection<CDDVDCommand> commandsToClose = outstandingCommands.values();
				for (Iterator<CDDVDCommand> closeIterator = commandsToClose.iterator(); closeIterator.hasNext();)
				{
					CDDVDCommand closeCommand = closeIterator.next();
					closeCommand.setResults(-1, "Lost connection to IndelibleDiscRecorder");
					closeIterator.remove();
				}
				for (int curBurnNum = 0; curBurnNum < burnDevices.length; curBurnNum++)
				{
					if (burnDevices[curBurnNum] != null)
						burnDevices[curBurnNum].setBurnState(BurnState.kBurnFailed);
				}
			}
		}
	}
	
	
	/**
	 * A string on the wire is 'S', four hex digits of UTF-8 byte length, then the bytes. For
	 * example, "S0003abc" gives "abc". A different tag byte throws IOException.
	 */
	String readString(DataInputStream inStream) throws IOException
	{
		byte objectStartByte = inStream.readByte();
		if (objectStartByte != 'S')
			throw new IOException("Expected S to start string");
		int length = readShortInt(inStream);
		byte [] nameBytes = new byte[length];
	
		inStream.readFully(nameBytes);
		String returnString = new String(nameBytes, "UTF-8");
		return returnString;
	}

	/**
	 * Reads exactly four bytes as hex digits, so "001f" gives 31; the range is 0 to 65535. Non-hex
	 * bytes raise NumberFormatException, not IOException.
	 */
	private int readShortInt(DataInputStream inStream) throws IOException,
			UnsupportedEncodingException
	{
		byte [] lengthBuf = new byte[4];
		inStream.readFully(lengthBuf);
		String lengthStr = new String(lengthBuf, "UTF-8");
		int returnShort = Integer.parseInt(lengthStr, 16);
		return returnShort;
	}

	/**
	 * Reads eight hex digits as a 32-bit two's-complement value. The digits are parsed as a long,
	 * because Integer.parseInt rejects values above 7fffffff. For "ffffffff", bit 31 is set, ~x+1
	 * is -4294967295, its low 32 bits as an int are 1, and negating that gives -1. "0000002a"
	 * gives 42.
	 */
	private int readInt(DataInputStream inStream) throws IOException,
			UnsupportedEncodingException
	{
		byte [] intBuf = new byte[8];
		inStream.readFully(intBuf);
		String intStr = new String(intBuf, "UTF-8");
		long parseLong = Long.parseLong(intStr, 16);
		int returnInt;
		if ((parseLong & 0x80000000L) != 0)
		{		// If this is negative
			returnInt = -(int)(~parseLong + 1);
		}
		else
			returnInt = (int)parseLong;
		return returnInt;
	}

	/**
	 * An array is 'A', a four-hex-digit count, then that many values, each read by readObject.
	 */
	Object[] readArray(DataInputStream inStream) throws IOException
	{
		byte arrayStartByte = inStream.readByte();
		if (arrayStartByte != 'A')
			throw new IOException("Expected A to start array");
		int numEntries = readShortInt(inStream);
		Object [] returnArray = new Object[numEntries];
		for (int curEntryNum = 0; curEntryNum < numEntries; curEntryNum++)
		{
			returnArray[curEntryNum] = readObject(inStream);
		}
		return returnArray;
	}
	
	/**
	 * A dictionary is 'D', a four-hex-digit count, then that many pairs of a string key and a
	 * value read by readObject. A repeated key keeps the later value.
	 */
	Hashtable<String, Object> readDictionary(DataInputStream inStream) throws IOException
	{
		byte dictStartByte = inStream.readByte();
		if (dictStartByte != 'D')
			throw new IOException("Expected D to start dictionary");
		Hashtable<String, Object> returnTable = new Hashtable<String, Object>();
		int numEntries = readShortInt(inStream);
		for (int curEntryNum = 0; curEntryNum < numEntries; curEntryNum++)
		{
			
			String key = readString(inStream);
			Object value = readObject(inStream);
			returnTable.put(key, value);
		}
		return returnTable;
	}

	/**
	 * Peeks at the type tag, then resets, so that the typed reader can read and check its own tag.
	 * Only S, A and D are recognised; any other tag returns null after consuming that byte.
	 */
	private Object readObject(DataInputStream inStream) throws IOException
	{
		Object value = null;
		inStream.mark(2);
		byte typeByte = inStream.readByte();
		switch(typeByte)
		{
		case 'S':
			inStream.reset();
			value = readString(inStream);
			break;
		case 'A':
			inStream.reset();
			value = readArray(inStream);
			break;
		case 'D':
			inStream.reset();
			value = readDictionary(inStream);
			break;
		}
		return value;
	}

	/**
	 * Moves the helper to the parent of directoryPath, or to the path itself when it has no
	 * components. It then sends 'D' with the volume number, the length-prefixed name and the
	 * encoded metadata, so the folder is created there. currentDirectory stays at the parent
	 * afterwards. The method is synchronized, so directory moves and the command are not
	 * interleaved with another thread's build.
	 */
	public synchronized void createDirectory(MacOSXCDDVDBurnVolume volume, FilePath directoryPath, MacOSXFileMetaData md)
			throws IOException
	{

		logger.debug("Creating directory "+directoryPath);
		if (directoryPath.getNumComponents() > 0)
		{
			setCurrentDirectory(volume, directoryPath.getParent());
		}
		else
			setCurrentDirectory(volume, directoryPath);
		String  createDirName= directoryPath.getName();
		Hashtable<String, Object> dirMD = metaDataToHashTable(md);
		String args = volume.getVolumeNumStr() + nameInfo(createDirName)+hashTableToDictString(dirMD);
		execCommand("D", args);
	}

	/**
	 * Maps metadata to the helper's dictionary keys: mode, uid and gid as Integers (sent as 'I'),
	 * and times as given (Dates are sent as 'T'). Backup and creation dates are added only for HFS
	 * metadata.
	 */
	private Hashtable<String, Object> metaDataToHashTable(MacOSXFileMetaData md)
	{
		Hashtable<String, Object>dirMD = new Hashtable<String, Object>();
		if (md instanceof MacOSXHFSFileMetaData)
		{
			dirMD.put("DRBackupDate", md.getBackupTime());
			dirMD.put("DRCreationDate", md.getCreateTime());
		}
		dirMD.put("DRPosixFileMode", new Integer(md.getAccessMask()));
		dirMD.put("DRPosixUID", new Integer(md.getOwnerID()));
		dirMD.put("DRPosixGID", new Integer(md.getGroupID()));
		dirMD.put("DRContentModificationDate", md.getModifyTime());
		dirMD.put("DRAccessDate", md.getAccessTime());
		
		return dirMD;
	}

	/**
	 * Sends 'f' with only the source file's path, after moving to cdParentDir. The reply is not
	 * awaited.
	 */
	public synchronized void createFile(MacOSXCDDVDBurnVolume volume, FilePath cdParentDir, MacOSXClientFile sourceFile)
	throws IOException
	{
		if (!sourceFile.exists())
		{
			throw new FileNotFoundException("Files to be burnt must exist - cannot find path "+sourceFile.getAbsolutePath());
		}
		setCurrentDirectory(volume, cdParentDir);
		
		// Now, file should be in currentDirectory
			
		FilePath sourcePath = sourceFile.getFilePath();
		logger.debug("Creating file"+sourcePath.getName());
		String args = volume.getVolumeNumStr() + pathInfo(sourcePath.getPath());
		execCommand("f", args);
	}

	/**
	 * Sends 'F' with the source path plus a metadata dictionary. When md is null, the source
	 * file's own metadata is used.
	 */
	public synchronized void createFile(MacOSXCDDVDBurnVolume volume, FilePath cdParentDir, MacOSXClientFile sourceFile, ClientFileMetaData md)
		throws IOException
	{
		if (!sourceFile.exists())
		{
			throw new FileNotFoundException("Files to be burnt must exist - cannot find path "+sourceFile.getAbsolutePath());
		}
		if (md == null)
			md = sourceFile.getMetaData();
		setCurrentDirectory(volume, cdParentDir);
		
		// Now, file should be in currentDirectory
			
		FilePath sourcePath = sourceFile.getFilePath();
		logger.debug("Creating file"+sourcePath.getName());
		Hashtable<String, Object> fileMD = metaDataToHashTable((MacOSXFileMetaData) md);
		String args = volume.getVolumeNumStr() + pathInfo(sourcePath.getPath())+hashTableToDictString(fileMD);
		
		execCommand("F", args);
	}

	/**
	 * Sends 'S' with the link name followed by the target path, in cdParentDir.
	 */
	public synchronized void createSymbolicLink(MacOSXCDDVDBurnVolume volume, FilePath cdParentDir, String name, FilePath linkToPath) throws IOException
	{
		setCurrentDirectory(volume, cdParentDir);
		
		logger.debug("Creating symbolic link "+name+" points to "+linkToPath);
		String args = volume.getVolumeNumStr()+nameInfo(name)+pathInfo(linkToPath.getPath());
		execCommand("S", args);
	}
	
	/**
	 * Sends 'N' with the root name; the reply is not awaited.
	 */
	public synchronized void setRoot(String rootName) throws IOException
	{
		logger.debug("Setting root "+rootName);
		String nameInfo = nameInfo(rootName);
		execCommand("N", nameInfo);
	}
	
	/**
	 * Selects the drive by its IO registry path with 'V'. The reply is not awaited, but this
	 * command is written to the stream before any command issued after it.
	 */
	public synchronized void setDevice(MacOSXCDDVDDevice device) throws IOException
	{
		logger.debug("Setting burn device"+device.getName());
		String devIORegPathInfo = pathInfo(device.getIORegPath());
		execCommand("V", devIORegPathInfo);		
	}
	
	/**
	 * Steps from currentDirectory to directoryPath. It sends 'U' until directoryPath lies under
	 * currentDirectory, then 'C' for each remaining component. It waits for each reply and updates
	 * currentDirectory only after a success. For example, moving from /a/b to /a/c sends one U to
	 * reach /a, then C "c". A failed step throws IOException and leaves currentDirectory at the
	 * last confirmed level.
	 */
	private void setCurrentDirectory(MacOSXCDDVDBurnVolume volume, FilePath directoryPath) throws IOException
	{
		logger.debug("Setting current directory to "+directoryPath);
		while(!directoryPath.startsWith(currentDirectory))
		{
			logger.debug("Exiting current directory");
			CDDVDCommand upCommand = execCommand("U", volume.getVolumeNumStr());
			if (upCommand.getResultCode() != 0)
				throw new IOException("Could not go up from "+currentDirectory);
			currentDirectory = currentDirectory.getParent();
		}
		FilePath relPath = directoryPath.getPathRelativeTo(currentDirectory);
		while(relPath.getNumComponents() > 0)
		{
			String curDirName = relPath.getComponent(0);
			String args = volume.getVolumeNumStr() + nameInfo(curDirName);
			CDDVDCommand cdCommand = execCommand("C", args);
			if (cdCommand.getResultCode() != 0)
				throw new IOException("Could not cd into directory "+currentDirectory.getChild(curDirName));
			currentDirectory = currentDirectory.getChild(curDirName);
			relPath = directoryPath.getPathRelativeTo(currentDirectory);
		}
	}
	
	/**
	 * Sends one command and returns without waiting for its reply. It first waits, rechecking each
	 * second, while more than kMaxOutstandingCommands are pending, and throws InternalError if the
	 * reader thread has died.
	 */
	protected CDDVDCommand execCommand(String commandLetter, String args) throws IOException
	{
		CDDVDCommand curCommand;

		logger.debug("Sending cmd "+commandLetter+", args = "+args);
		synchronized (outstandingCommands)
		{
			if (!backendRunning)
				throw new InternalError("Backend not running");
			while(outstandingCommands.size() > kMaxOutstandingCommands)
			{
				try
				{
					outstandingCommands.wait(1 * 1000);
				} catch (InterruptedException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Interrupted while waiting for command queue to drain"), e);
				}
				if (!indelibleDiscRecorderThread.isAlive())
					throw new InternalError("Command processing thread exited");
			}
		}
		// The command is registered before it is written, so a fast reply always finds it in the
		// table. The line is the letter, the command number as eight hex digits, then args. The
		// lock on this keeps numbers and lines in the same order.
		synchronized(this)
		{
			int curCommandNum = nextCommandNum++;
			curCommand = new CDDVDCommand(curCommandNum);
			String commandString = commandLetter+BitTwiddle.toHexString(curCommandNum, 8)+args;
			outstandingCommands.put(new Integer(curCommand.commandNum), curCommand);
			cdOutStream.println(commandString);
			cdOutStream.flush();
			if (debugOutStream != null)
			{
				debugOutStream.println(commandString);
				debugOutStream.flush();
			}
			
		}
		return curCommand;
	}
	
	/**
	 * Prefixes the name with its UTF-8 byte length as two hex digits via BitTwiddle.toHexString.
	 * The length is counted in bytes, not chars, to match how the reader reads strings.
	 */
	String nameInfo(String name)
	{
		int length = 0;
		try
		{
			length = name.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return BitTwiddle.toHexString(length, 2)+name;
	}

	/**
	 * Same as nameInfo but with a four-digit hex length, the width readShortInt uses, for paths
	 * and longer values.
	 */
	String pathInfo(String path)
	{
		int length = 0;
		try
		{
			length = path.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return BitTwiddle.toHexString(length, 4)+path;
	}

	String hashTableToDictString(Hashtable<String, Object> convert)
	{
		StringBuffer dictBuffer = new StringBuffer();
		dictBuffer.append("D");
		dictBuffer.append(BitTwiddle.toHexString(convert.size(), 8));
		Enumeration<String> keys = convert.keys();
		while(keys.hasMoreElements())
		{
			String curKey = keys.nextElement();
			Object value = convert.get(curKey);
			dictBuffer.append(nameInfo(curKey));
			if (value instanceof Boolean)
			{
				dictBuffer.append("B");
				if ((Boolean)value)
					dictBuffer.append("Y");
				else
					dictBuffer.append("N");
			}
			else
			if (value instanceof Double)
			{
				dictBuffer.append("D");
				dictBuffer.append(nameInfo(value.toString()));
			}
			else
			if (value instanceof Integer)
			{
				dictBuffer.append("I");
				dictBuffer.append(BitTwiddle.toHexString(((Integer)value).intValue(), 8));
			}
			else
			if (value instanceof Date)
			{
				dictBuffer.append("T");
				
				// Sends whole seconds since the epoch, dropping milliseconds; a Date at 1500 ms
				// becomes "1".
				dictBuffer.append(pathInfo(Long.toString(((Date)value).getTime() / 1000)));
			}
			else
			{
				dictBuffer.append("S");
				dictBuffer.append(pathInfo(value.toString()));
			}
			
		}
		return dictBuffer.toString();
	}
	
	/**
	 * Builds the B command's properties. It always sets the appendable flag, a completion action
	 * (eject or mount), eject on failure, overwrite off, the maximum speed as a Double and the
	 * verify flag. The testing key is added only for a test burn.
	 */
	Hashtable<String, Object>burnSetupPropertiesToHashtable(BurnDevice device, BurnSetupProperties properties)
	{
		Hashtable<String, Object> returnHashtable = new Hashtable<String, Object>();
		returnHashtable.put(kDRBurnAppendableKey, new Boolean(properties.isLeaveDiscAppendable()));
		if (properties.isEjectAfterBurn())
			returnHashtable.put(kDRBurnCompletionActionKey, kDRBurnCompletionActionEject);
		else
			returnHashtable.put(kDRBurnCompletionActionKey, kDRBurnCompletionActionMount);
		
		returnHashtable.put(kDRBurnFailureActionKey, kDRBurnFailureActionEject);
		returnHashtable.put(kDRBurnOverwriteDiscKey, Boolean.FALSE);
		returnHashtable.put(kDRBurnRequestedSpeedKey, new Double(properties.getBurnSpeedMax()));
		returnHashtable.put(kDRBurnVerifyDiscKey, new Boolean(properties.isVerifyBurn()));
		if (properties.isTestBurn())
			returnHashtable.put(kDRBurnTestingKey, Boolean.TRUE);
		return returnHashtable;
	}
	
	/**
	 * Starts a burn and blocks until it ends. It selects the drive, sends 'B' with the volume
	 * number and properties, and reads the burn number from the reply. It then registers the slot
	 * and loops while the drive's state is any in-progress state. Each pass checks the pauser and
	 * waits on the drive for up to ten seconds.
	 */
	public void burnVolume(BurnDevice inBurnDevice, BurnVolume volumeToBurn, BurnSetupProperties burnProperties, BurnProgressIndicator inBurnProgress, PauserControlleeIF pauser)
		throws MacOSXBurnFailedException, AbortedException
	{
		// The drive is looked up from the ID in burnProperties.
		MacOSXCDDVDDevice burnDevice = (MacOSXCDDVDDevice) getBurnDeviceForID(burnProperties.getBurnDeviceID());
		try
		{
			setDevice(burnDevice);
		} catch (IOException e2)
		{
			logger.error(new ErrorLogMessage("Got IOException from setDevice"), e2);
			throw new MacOSXBurnFailedException("Unable to select burn device", "Unable to select burn device");
		}
		Hashtable<String,Object> burnPropertiesHashtable = burnSetupPropertiesToHashtable(burnDevice, burnProperties);
		CDDVDCommand burnCommand;
		try
		{
			burnCommand = execCommand("B", ((MacOSXCDDVDBaseVolume) volumeToBurn).getVolumeNumStr()+hashTableToDictString(burnPropertiesHashtable));
		} catch (IOException e2)
		{
			logger.error(new ErrorLogMessage("Got IOException executing burnCommand"), e2);
			throw new MacOSXBurnFailedException("Unable to start device burn", "Unable to start device burn");
		}
		int resultCode = burnCommand.getResultCode();
		if (resultCode != 0)
			throw new MacOSXBurnFailedException("Burn start failed result code = "+burnCommand.getResultCode(), burnCommand.getExtendedResults());
		// The reply's extended result is the burn slot in hex; for example "3" gives slot 3, and 8
		// or more is refused.
		int burnNum = Integer.parseInt(burnCommand.getExtendedResults(), 16);
		if (burnNum >= kMaxSimultaneousBurns)
			throw new MacOSXBurnFailedException("Max simultaneous burns ("+kMaxSimultaneousBurns+") exceeded", "Too many simultaneous burns");
		
		burnProgress[burnNum] = inBurnProgress;
		burnDevices[burnNum] = burnDevice;
		burnStatus[burnNum] = null;
		// Setting kBurning before the first progress message ensures the loop is entered.
		burnDevice.setBurnState(BurnState.kBurning);
		BurnState deviceState;
		AbortedException abortException = null;
		while((deviceState = burnDevices[burnNum].getBurnState()) == BurnState.kBurning
				|| deviceState == BurnState.kVerifying
				|| deviceState == BurnState.kPreparing
				|| deviceState == BurnState.kOpeningTrack
				|| deviceState == BurnState.kOpeningSession
				|| deviceState == BurnState.kClosingTrack
				|| deviceState == BurnState.kClosingSession
				|| deviceState == BurnState.kErasing
				|| deviceState == BurnState.kFinishing
				|| deviceState == BurnState.kAborting)
		{
			try
			{
				pauser.checkPauseAndAbort();
			} catch (AbortedException e1)
			{
				// Let's catch this in case we have any cleanup to do but then we want to rethrow after the burn exits or dies
				burnDevices[burnNum].setBurnState(BurnState.kAborting);
				burnProgress[burnNum].burnAborting();
				try
				{
					CDDVDCommand abortCommand = execCommand("A", BitTwiddle.toHexString(burnNum, 8));
					logger.error("Aborting CD/DVD burn");
					abortCommand.getResultCode();
				} catch (IOException e)
				{
					logger.error(new ErrorLogMessage("Got IOException while aborting CD/DVD burn"), e);
				}
				abortException = e1;
			
			}
			try
			{
				// The wait ends early only if something notifies the drive object; otherwise the
				// state is rechecked every ten seconds.
				synchronized(burnDevices[burnNum])
				{
					burnDevices[burnNum].wait(10000);
				}
			} catch (InterruptedException e)
			{
			}
		}
		// Only kBurnFailed is an error here; when the user aborted, the AbortedException is thrown
		// instead of a burn failure.
		if (deviceState == BurnState.kBurnFailed)
		{
			if(abortException != null)
				throw abortException;
			throw new MacOSXBurnFailedException("Burn failed", burnStatus[burnNum]);
		}
	}

	/**
	 * Sends 'N' with the volume name. On result 0 the reply carries the new volume number in hex,
	 * which the returned volume keeps for later commands; any other result throws InternalError.
	 */
	public BurnVolume createRecordableVolume(String volumeName, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		String nameInfo = nameInfo(volumeName);
		CDDVDCommand createCommand = execCommand("N", nameInfo);
		if (createCommand.getResultCode() == 0)
		{
			String volumeNumString = createCommand.getExtendedResults();
			int volumeNum = Integer.parseInt(volumeNumString, 16);
			MacOSXCDDVDBurnVolume returnVolume = new MacOSXCDDVDBurnVolume(this, volumeNum);
			return returnVolume;
		}
		throw new InternalError("create command failed");
	}
	
	
	/**
	 * Like createRecordableVolume, but sends 'I' with the image file's path and wraps the returned
	 * number in an image volume.
	 */
	public BurnVolume createRecordableVolumeFromImage(FilePath imageFile, PauserControlleeIF pauser) throws IOException,
			AbortedException
	{
		String imagePath = imageFile.toString();
		String imagePathInfo = pathInfo(imagePath);
		CDDVDCommand createCommand = execCommand("I", imagePathInfo);
		if (createCommand.getResultCode() == 0)
		{
			String volumeNumString = createCommand.getExtendedResults();
			int volumeNum = Integer.parseInt(volumeNumString, 16);
			MacOSXCDDVDBaseVolume returnVolume = new MacOSXCDDVDImageBurnVolume(this, volumeNum);
			return returnVolume;
		}
		throw new InternalError("create command failed");
	}

	/**
	 * Sends 'R' with the volume number; any non-zero result throws InternalError.
	 */
	public void discardRecordableVolume(BurnVolume volumeToDiscard) throws IOException
	{
		String volumeNumStr = ((MacOSXCDDVDBaseVolume)volumeToDiscard).getVolumeNumStr();
		CDDVDCommand discardCommand = execCommand("R", volumeNumStr);
		if (discardCommand.getResultCode() == 0)
			return;
		throw new InternalError("Discard command failed");
	}

	/**
	 * Selects the drive, then sends 'M' and waits for the reply; the result code itself is
	 * ignored.
	 */
	public void reserveMedia(BurnDevice reserveDevice)
			throws IOException
	{
		setDevice((MacOSXCDDVDDevice)reserveDevice);
		CDDVDCommand reserveCommand = execCommand("M", "");
		reserveCommand.getResultCode();
	}

	/**
	 * Selects the drive and sends 'm', the lowercase counterpart of the M sent by reserveMedia.
	 */
	public void releaseMedia(BurnDevice reserveDevice) throws IOException
	{
		setDevice((MacOSXCDDVDDevice)reserveDevice);
		CDDVDCommand reserveCommand = execCommand("m", "");
		reserveCommand.getResultCode();
	}

	/**
	 * Selects the drive and sends 'E'; returns true only for result code 0.
	 */
	public boolean reserveDevice(BurnDevice reserveDevice)
	throws IOException
	{
		setDevice((MacOSXCDDVDDevice)reserveDevice);
		CDDVDCommand reserveCommand = execCommand("E", "");
		return(reserveCommand.getResultCode() == 0);
	}

	/**
	 * Selects the drive and sends 'e', the lowercase counterpart of the E sent by reserveDevice.
	 */
	public void releaseDevice(BurnDevice reserveDevice) throws IOException
	{
		setDevice((MacOSXCDDVDDevice)reserveDevice);
		CDDVDCommand reserveCommand = execCommand("e", "");
		reserveCommand.getResultCode();
	}


	/**
	 * Sends 'L' and waits; drives are reported through run's 'A' handling.
	 */
	void forceDeviceListing() throws IOException
	{
		CDDVDCommand listCommand = execCommand("L", "");
		listCommand.getResultCode();		
	}
	
	/**
	 * Returns a snapshot array of the currently known drives.
	 */
	public BurnDevice[] getBurningDevices()
	{
		BurnDevice [] returnDevices = new BurnDevice[devices.size()];
		returnDevices = (BurnDevice [])devices.values().toArray(returnDevices);
		return returnDevices;
	}
	
	/**
	 * Registers two handlers, one for appear events and one for disappear events, each wrapping
	 * the same listener.
	 */
	public void addBurnDeviceEventListener(BurnDeviceEventListener addListener)
	{
		deliverySupport.addEventHandler(BurnDeviceAppeared.class, new BurnDeviceEventAdapter(addListener));
		deliverySupport.addEventHandler(BurnDeviceDisappeared.class, new BurnDeviceEventAdapter(addListener));
	}
	
	public void removeBurnDeviceEventListener(BurnDeviceEventListener removeListener)
	{
	}

	/**
	 * Does nothing once the helper has stopped. Otherwise, for each known drive it releases any
	 * media reservation and calls releaseExclusiveAccess until access is no longer exclusive. It
	 * then sends 'X' and waits for the reply.
	 */
	public void close() throws IOException
	{
		if (!backendRunning)
			return;
		for (Iterator<BurnDevice> deviceIterator = devices.values().iterator(); deviceIterator.hasNext();)
		{
			MacOSXCDDVDDevice curDevice = (MacOSXCDDVDDevice) deviceIterator.next();
			if(curDevice.isMediaReserved())
				curDevice.releaseMediaReservation();
			while(curDevice.isAccessExclusive())
				curDevice.releaseExclusiveAccess();
		}
		CDDVDCommand closeCommand = execCommand("X", "");
		closeCommand.getResultCode();
	}

	
	/**
	 * Returns null for an ID not in devices.
	 */
	public BurnDevice getBurnDeviceForID(BurnDeviceID deviceID)
	{
		return devices.get(deviceID);
	}
	
	/**
	 * Selects the drive, then sends 'J' and waits; 'O' and 'o' in openTray and closeTray follow
	 * the same pattern.
	 */
	public void eject(BurnDevice ejectDevice) throws IOException
	{
		setDevice((MacOSXCDDVDDevice)ejectDevice);
		CDDVDCommand ejectCommand = execCommand("J", "");
		ejectCommand.getResultCode();	
	}
	
	public void openTray(BurnDevice openDevice) throws IOException
	{
		setDevice((MacOSXCDDVDDevice)openDevice);
		CDDVDCommand openCommand = execCommand("O", "");
		openCommand.getResultCode();	
	}
	
	public void closeTray(BurnDevice closeDevice) throws IOException
	{
		setDevice((MacOSXCDDVDDevice)closeDevice);
		CDDVDCommand closeCommand = execCommand("o", "");
		closeCommand.getResultCode();	
	}
}
