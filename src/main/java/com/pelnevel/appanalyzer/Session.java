/*
 * Holds every measured and descriptive value for one measurement session and exposes them through
 * getters that turn "not measured" sentinel values into null, so a report built from the getters
 * leaves those fields empty. Fields start from sentinels written by reset, such as -1, 0,
 * Integer.MAX_VALUE, Long.MIN_VALUE or Double.NEGATIVE_INFINITY, and setters overwrite them with
 * real readings. The object is reused: the constructor calls reset(true), and reset(false) clears
 * per-session data for the next session while keeping the user session number. Location getters
 * also depend on the hasLocation flag, which must be set separately from the coordinates.
 */
package com.pelnevel.appanalyzer;

/*
 * Data structure for a single session.
 */
class Session implements Report {
	private static final String TAG = "Session";
	/**
	 * Set to -1 by reset; setSessionNumbers replaces it and may copy it into userSession.
	 */
	int sessionNumber;
	/**
	 * Stays -1 only until the first setSessionNumbers call after reset(true); reset(false) keeps
	 * it, so several sessions can share one user session value.
	 */
	int userSession;
	/**
	 * Filled once when the object is built and never touched by reset, so it carries over between
	 * sessions unless setInstallationNumber changes it.
	 */
	private int installationNumber = Util.getInstallationNumber();
	String subscriberMNC;
	String subscriberMCC;
	String networkMNC;
	String networkMCC;
	String simCardName;
	/**
	 * Gate for every location getter and for getTileId: while false they return null whatever the
	 * coordinate fields hold.
	 */
	boolean hasLocation;
	double latitude;
	double longitude;
	String locationSource;
	/**
	 * Zero means unset; getLocationTime returns null for 0 as well as when hasLocation is false.
	 */
	long locationTime;
	boolean locationHasSpeed;
	float locationSpeed;
	boolean locationHasAccuracy;
	float locationAccuracy;
	boolean locationHasAltitude;
	/**
	 * Reset to Double.NEGATIVE_INFINITY rather than 0 so a real altitude of 0 or a negative one
	 * such as -30 is still reported by getAltitude.
	 */
	double altitude;
	boolean locationHasAltitudeAccuracy;
	float altitudeAccuracy;
	long tileId;
	long duration;
	long startedMonotonic;
	long startedWallclock;
	double downloadConstrainedSpeed;
	long downloadConstrainedDuration;
	double downloadUnconstrainedSpeed;
	long downloadUnconstrainedDuration;
	long downloadTotalBytes;
	long downloadTotalPackets;
	double downloadAverageSpeed;
	double uploadConstrainedSpeed;
	long uploadConstrainedDuration;
	double uploadUnconstrainedSpeed;
	long uploadUnconstrainedDuration;
	long uploadTotalBytes;
	long uploadTotalPackets;
	double uploadAverageSpeed;
	double latency;
	double latencyAverageDeviation;
	long latencyMax;
	/**
	 * A long field whose unset value is Integer.MAX_VALUE, which getLatencyMin compares against.
	 */
	long latencyMin;
	/**
	 * Stored as given; only the getter passes it through Util.obscureIP.
	 */
	String ipAddress;
	double batteryLevel;
	String techType;
	int cellTech;
	String ssid;
	String bssid;
	String probeServerIpAddress;
	boolean hostApplicationActive;
	boolean screenOn;
	int hostApplicationId;
	int deviceId;
	int simCardId;
	boolean isSimChanged;
	/**
	 * Not cleared by reset, so it keeps its value across sessions until setJobService is called
	 * again.
	 */
	boolean jobService;
	int hostActivityId;
	int multiSim;
	int isRoaming;
	String optional1;
	String optional2;
	String optional3;
	int echosReceived;
	int echosSent;
	int probesReceived;
	int probesLost;
	long cellId;
	int areaCode;
	int arfcn;
	int signalStrength;
	/**
	 * The device and host application strings below, along with sdkVersion and licenceKey, are
	 * left alone by reset and so persist across all sessions of this object.
	 */
	String deviceModel;
	String deviceOsVersion;
	String deviceVendor;
	String hostApplicationName;
	String hostApplicationPackageName;
	String hostApplicationVersion;
	/**
	 * Defaults to StaticSettings.VERSION when the object is created; reset does not restore it if
	 * setSdkVersion changed it.
	 */
	String sdkVersion = StaticSettings.VERSION;
	String licenceKey;
	String nrState;
	long locationRequestTime;
	long serviceUptime;
	/**
	 * Assigned by the constructor before reset runs and not cleared by reset.
	 */
	long serviceStartedOn;
	/**
	 * Reset to the empty string; the EndReason constants hold the other values used for it.
	 */
	String endReason;
	long voiceCall;
	double dlSpeedAverageDeviation;
	double ulSpeedAverageDeviation;
	double dlBytesAverageDeviation;
	double ulBytesAverageDeviation;
	double dlPacketsAverageDeviation;
	double ulPacketsAverageDeviation;
	/**
	 * Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, the identities of min and max, so
	 * the first real sample replaces either one in a comparison; the getters report null while a
	 * field still holds its starting value.
	 */
	long probeRelativeOWDMin;
	long probeRelativeOWDMax;
	double probeRelativeOWDAvg;
	double probeRelativeOWDAverageDeviation;
	int echosOutOfOrder;
	int echoDuplicates;
	double echosJitter;
	/**
	 * Same min and max starting scheme as the one-way-delay fields, but with Integer bounds.
	 */
	int echoServerProcessingOffsetMin;
	int echoServerProcessingOffsetMax;
	double echoServerProcessingOffsetAvg;
	String cellMCC;
	String cellMNC;
	long cellIdSecondary;
	/**
	 * Cleared to false by reset; no getter for it appears in this class, and toString prints it.
	 */
	boolean report;

	/**
	 * Generate a new Session
	 */
	Session(long serviceStartedOn) {
		// Assigned before reset because reset does not touch this field, and reset(true) then puts
		// every per-session field at its sentinel and clears userSession to -1.
		this.serviceStartedOn = serviceStartedOn;
		reset(true);
	}
	/**
	 * Sets all three host application fields at once; they survive reset, so one call can serve
	 * every later session.
	 */
	void setHostApplicationInfo(String name, String packageName, String version) {
		this.hostApplicationName = name;
		this.hostApplicationPackageName = packageName;
		this.hostApplicationVersion = version;
	}
	/**
	 * Sets all three device fields at once; like the host fields they survive reset.
	 */
	void setDeviceInfo(String model, String osVersion, String vendor) {
		this.deviceModel = model;
		this.deviceOsVersion = osVersion;
		this.deviceVendor = vendor;
	}
	/**
	 * Copies the number into userSession only while userSession is -1. Example: after reset(true),
	 * setSessionNumbers(5) gives sessionNumber 5 and userSession 5; after reset(false),
	 * setSessionNumbers(6) gives sessionNumber 6 while userSession stays 5.
	 */
	public void setSessionNumbers(int sessionNumber) {
		this.sessionNumber = sessionNumber;
		if (this.userSession == -1) {
			this.userSession = sessionNumber;
		}
	}
	/*
	 * Reset the session to start the next session
	 */
	void reset(boolean isNewUserSession) {
		// Only a new user session clears userSession; reset(false) keeps it so the next
		// setSessionNumbers call leaves it unchanged.
		if (isNewUserSession) {
			userSession = -1;
		}
		hasLocation = false;
		// -1 marks that no number has been assigned yet for the coming session.
		sessionNumber = -1;
		subscriberMNC = null;
		subscriberMCC = null;
		networkMNC = null;
		networkMCC = null;
		simCardName = null;

		// Coordinates go to 0, but what the getters report depends on hasLocation, which was set
		// false just above.
		latitude = 0;
		longitude = 0;
		locationSource = null;
		locationTime = 0;
		locationHasSpeed = false;
		// Speed and the accuracies use -1 as unset; their getters accept anything above -1, so a
		// speed of 0 is still reported.
		locationSpeed = -1;
		locationHasAccuracy = false;
		locationAccuracy = -1;
		locationHasAltitude = false;
		altitude = Double.NEGATIVE_INFINITY;
		locationHasAltitudeAccuracy = false;
		altitudeAccuracy = -1;
		tileId = 0;

		// Throughput counters go to 0, and their getters treat 0 as unset: a session that moved no
		// data reports null rather than 0.
		duration = 0;
		startedMonotonic = 0;
		startedWallclock = 0;
		downloadConstrainedSpeed = 0;
		downloadConstrainedDuration = 0;
		downloadUnconstrainedSpeed = 0;
		downloadUnconstrainedDuration = 0;
		downloadTotalBytes = 0;
		downloadTotalPackets = 0;
		downloadAverageSpeed = 0;

		uploadConstrainedSpeed = 0;
		uploadConstrainedDuration = 0;
		uploadUnconstrainedSpeed = 0;
		uploadUnconstrainedDuration = 0;
		uploadTotalBytes = 0;
		uploadTotalPackets = 0;
		uploadAverageSpeed = 0;
		// Latency uses -1 as unset, so a measured latency of 0 is still reported.
		latency = -1;
		latencyAverageDeviation = -1;
		latencyMax = -1;
		// A long reset to Integer.MAX_VALUE; getLatencyMin returns null for this value or anything
		// larger.
		latencyMin = Integer.MAX_VALUE;
		batteryLevel = 0;
		techType = null;
		cellTech = 0;
		ssid = null;
		bssid = null;
		hostApplicationActive = false;
		screenOn = false;
		ipAddress = null;
		probeServerIpAddress = null;
		// Identifier fields use -1 as unset; only getSimCardId maps it to null, the other getters
		// return -1 as is.
		deviceId = -1;
		hostApplicationId = -1;
		simCardId = -1;
		hostActivityId = -1;
		isSimChanged = false;
		// Roaming and multi-SIM use 0 as unset, and their getters report only values above 0.
		isRoaming = 0;
		multiSim = 0;
		// The optional strings restart as empty strings, not null, so their getters return "" for
		// an unused slot.
		optional1 = "";
		optional2 = "";
		optional3 = "";
		echosReceived = 0;
		echosSent = 0;
		probesReceived = 0;
		probesLost = 0;
		// Cell id and area code use -1, while ARFCN and signal strength use Integer.MAX_VALUE, so
		// a negative reading such as a signal strength of -95 is not taken for unset.
		cellId = -1;
		areaCode = -1;
		arfcn = Integer.MAX_VALUE;
		signalStrength = Integer.MAX_VALUE;
		// Reset to the empty string, not null, and returned as is by getNrState.
		nrState = "";
		locationRequestTime = -1;
		serviceUptime = -1;
		endReason = "";
		dlSpeedAverageDeviation = -1;
		ulSpeedAverageDeviation = -1;
		dlBytesAverageDeviation = -1;
		ulBytesAverageDeviation = -1;
		dlPacketsAverageDeviation = -1;
		ulPacketsAverageDeviation = -1;
		voiceCall = -1;
		// The average and its deviation use Double.MAX_VALUE as unset; their getters report any
		// smaller value, negatives included.
		probeRelativeOWDMin = Long.MAX_VALUE;
		probeRelativeOWDMax = Long.MIN_VALUE;
		probeRelativeOWDAvg = Double.MAX_VALUE;
		probeRelativeOWDAverageDeviation = Double.MAX_VALUE;
		// Echo statistics use -1 as unset, and the getters report 0 and up.
		echosOutOfOrder = -1;
		echoDuplicates = -1;
		echosJitter = -1;
		// Offset min starts at Integer.MAX_VALUE and max at Integer.MIN_VALUE, matching the null
		// checks in their getters.
		echoServerProcessingOffsetMin = Integer.MAX_VALUE;
		echoServerProcessingOffsetMax = Integer.MIN_VALUE;
		echoServerProcessingOffsetAvg = -1;
		// Cell MCC and MNC restart as empty strings while the subscriber and network codes restart
		// as null, so callers see different empty values for them.
		cellMCC = "";
		cellMNC = "";
		cellIdSecondary = -1;
		this.report = false;
	}
	/*
	 * Does nothing; the optional values are set through their own setters.
	 */
	void setOptionals(String optional1, String optional2, String optional3) {
	}
	public int getSessionNumber() {
		return sessionNumber;
	}

	public int getInstallationNumber() {
		return installationNumber;
	}

	public String getSubscriberMNC() {
		return subscriberMNC;
	}

	public String getSubscriberMCC() {
		return subscriberMCC;
	}

	public String getNetworkMNC() {
		return networkMNC;
	}

	public String getNetworkMCC() {
		return networkMCC;
	}

	public String getSimCardName() {
		return simCardName;
	}

	/**
	 * Latitude and longitude are boxed so the method can return null when hasLocation is false; 0
	 * coordinates are returned when the flag is true.
	 */
	public Double getLatitude() {
		return hasLocation ? latitude : null;
	}

	public Double getLongitude() {
		return hasLocation ? longitude : null;
	}

	public String getLocationSource() {
		return hasLocation ? locationSource : null;
	}

	/**
	 * Needs both hasLocation and a positive time; 0, the reset value, gives null.
	 */
	public Long getLocationTime() {
		return (hasLocation && locationTime > 0) ? locationTime : null;
	}

	/**
	 * Values above -1 are reported, so 0 means a real stop, and -1, the reset value, gives null.
	 */
	public Float getLocationSpeed() {
		return (hasLocation && locationSpeed > -1) ? locationSpeed : null;
	}

	public Float getLocationAccuracy() {
		return (hasLocation && locationAccuracy > -1) ? locationAccuracy : null;
	}

	/**
	 * Only Double.NEGATIVE_INFINITY, the reset value, is excluded, so any finite altitude passes
	 * when hasLocation is true.
	 */
	public Double getAltitude() {
		return (hasLocation && altitude > Double.NEGATIVE_INFINITY) ? altitude : null;
	}

	public Float getAltitudeAccuracy() {
		return (hasLocation && altitudeAccuracy > -1) ? altitudeAccuracy : null;
	}

	/**
	 * Sets only sessionNumber; unlike setSessionNumbers it never copies the value into
	 * userSession.
	 */
	public void setSessionNumber(int sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	/**
	 * Overrides the value that setSessionNumbers would otherwise copy in; setting -1 lets the next
	 * setSessionNumbers call fill it again.
	 */
	public void setUserSession(int userSession) {
		this.userSession = userSession;
	}

	public void setInstallationNumber(int installationNumber) {
		this.installationNumber = installationNumber;
	}

	public void setSubscriberMNC(String subscriberMNC) {
		this.subscriberMNC = subscriberMNC;
	}

	public void setSubscriberMCC(String subscriberMCC) {
		this.subscriberMCC = subscriberMCC;
	}

	public void setNetworkMNC(String networkMNC) {
		this.networkMNC = networkMNC;
	}

	public void setNetworkMCC(String networkMCC) {
		this.networkMCC = networkMCC;
	}

	public void setSimCardName(String simCardName) {
		this.simCardName = simCardName;
	}

	/**
	 * Does not set hasLocation; the coordinate and location getters keep returning null until
	 * setHasLocation(true) is called.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLocationSource(String locationSource) {
		this.locationSource = locationSource;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public void setLocationSpeed(float locationSpeed) {
		this.locationSpeed = locationSpeed;
	}

	public void setLocationAccuracy(float locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setAltitudeAccuracy(float altitudeAccuracy) {
		this.altitudeAccuracy = altitudeAccuracy;
	}

	public void setTileId(long tileId) {
		this.tileId = tileId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setStartedMonotonic(long startedMonotonic) {
		this.startedMonotonic = startedMonotonic;
	}

	public void setStartedWallclock(long startedWallclock) {
		this.startedWallclock = startedWallclock;
	}

	public void setDownloadConstrainedSpeed(double downloadConstrainedSpeed) {
		this.downloadConstrainedSpeed = downloadConstrainedSpeed;
	}

	public void setDownloadConstrainedDuration(long downloadConstrainedDuration) {
		this.downloadConstrainedDuration = downloadConstrainedDuration;
	}

	public void setDownloadUnconstrainedSpeed(double downloadUnconstrainedSpeed) {
		this.downloadUnconstrainedSpeed = downloadUnconstrainedSpeed;
	}

	public void setDownloadUnconstrainedDuration(long downloadUnconstrainedDuration) {
		this.downloadUnconstrainedDuration = downloadUnconstrainedDuration;
	}

	public void setDownloadTotalBytes(long downloadTotalBytes) {
		this.downloadTotalBytes = downloadTotalBytes;
	}

	public long getDownloadTotalPackets() {
		return downloadTotalPackets;
	}

	public void setDownloadTotalPackets(long downloadTotalPackets) {
		this.downloadTotalPackets = downloadTotalPackets;
	}

	public void setDownloadAverageSpeed(double downloadAverageSpeed) {
		this.downloadAverageSpeed = downloadAverageSpeed;
	}

	public void setUploadConstrainedSpeed(double uploadConstrainedSpeed) {
		this.uploadConstrainedSpeed = uploadConstrainedSpeed;
	}

	public void setUploadConstrainedDuration(long uploadConstrainedDuration) {
		this.uploadConstrainedDuration = uploadConstrainedDuration;
	}

	public void setUploadUnconstrainedSpeed(double uploadUnconstrainedSpeed) {
		this.uploadUnconstrainedSpeed = uploadUnconstrainedSpeed;
	}

	public void setUploadUnconstrainedDuration(long uploadUnconstrainedDuration) {
		this.uploadUnconstrainedDuration = uploadUnconstrainedDuration;
	}

	public void setUploadTotalBytes(long uploadTotalBytes) {
		this.uploadTotalBytes = uploadTotalBytes;
	}

	public long getUploadTotalPackets() {
		return uploadTotalPackets;
	}

	public void setUploadTotalPackets(long uploadTotalPackets) {
		this.uploadTotalPackets = uploadTotalPackets;
	}

	public void setUploadAverageSpeed(double uploadAverageSpeed) {
		this.uploadAverageSpeed = uploadAverageSpeed;
	}

	public void setLatency(double latency) {
		this.latency = latency;
	}

	public void setLatencyAverageDeviation(double latencyAverageDeviation) {
		this.latencyAverageDeviation = latencyAverageDeviation;
	}

	public void setLatencyMax(long latencyMax) {
		this.latencyMax = latencyMax;
	}

	/**
	 * Compares against Integer.MAX_VALUE even though the field is long, so the unset value and any
	 * larger value both come back as null.
	 */
	public Long getLatencyMin() {
		return (latencyMin < Integer.MAX_VALUE) ? latencyMin : null;
	}

	public void setLatencyMin(long latencyMin) {
		this.latencyMin = latencyMin;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setBatteryLevel(double batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setTechType(String techType) {
		this.techType = techType;
	}

	public void setCellTech(int cellTech) {
		this.cellTech = cellTech;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setProbeServerIpAddress(String probeServerIpAddress) {
		this.probeServerIpAddress = probeServerIpAddress;
	}

	public void setHostApplicationActive(boolean hostApplicationActive) {
		this.hostApplicationActive = hostApplicationActive;
	}

	public void setScreenOn(boolean screenOn) {
		this.screenOn = screenOn;
	}

	public void setHostApplicationId(int hostApplicationId) {
		this.hostApplicationId = hostApplicationId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Maps -1, the reset value, and any other negative id to null; 0 is reported.
	 */
	public Integer getSimCardId() {
		return (simCardId > -1) ? simCardId : null;
	}

	public void setSimCardId(int simCardId) {
		this.simCardId = simCardId;
	}

	public void setSimChanged(boolean simChanged) {
		isSimChanged = simChanged;
	}

	public void setJobService(boolean jobService) {
		this.jobService = jobService;
	}

	/**
	 * Returns the raw int, so callers receive -1 when no activity id has been set.
	 */
	public int getHostActivityId() {
		return hostActivityId;
	}

	public void setHostActivityId(int hostActivityId) {
		this.hostActivityId = hostActivityId;
	}

	/**
	 * Only values above 0 are reported; 0, the reset value, gives null.
	 */
	public Integer getMultiSim() {
		return (multiSim > 0) ? multiSim : null;
	}

	public void setMultiSim(int multiSim) {
		this.multiSim = multiSim;
	}

	/**
	 * Returned as an Integer rather than a boolean; 0, the reset value, gives null, and any
	 * positive value is passed through.
	 */
	public Integer getIsRoaming() {
		return (isRoaming > 0) ? isRoaming : null;
	}

	public void setIsRoaming(int isRoaming) {
		this.isRoaming = isRoaming;
	}

	public String getOptional1() {
		return optional1;
	}

	public void setOptional1(String optional1) {
		this.optional1 = optional1;
	}

	public String getOptional2() {
		return optional2;
	}

	public void setOptional2(String optional2) {
		this.optional2 = optional2;
	}

	public String getOptional3() {
		return optional3;
	}

	public void setOptional3(String optional3) {
		this.optional3 = optional3;
	}

	public int getEchosReceived() {
		return echosReceived;
	}

	public void setEchosReceived(int echosReceived) {
		this.echosReceived = echosReceived;
	}

	public int getEchosSent() {
		return echosSent;
	}

	public void setEchosSent(int echosSent) {
		this.echosSent = echosSent;
	}

	public int getProbesReceived() {
		return probesReceived;
	}

	public void setProbesReceived(int probesReceived) {
		this.probesReceived = probesReceived;
	}

	public int getProbesLost() {
		return probesLost;
	}

	public void setProbesLost(int probesLost) {
		this.probesLost = probesLost;
	}

	/**
	 * Any value of 0 or above is reported; -1 from reset gives null.
	 */
	public Long getCellId() {
		return (cellId > -1) ? cellId : null;
	}

	public void setCellId(long cellId) {
		this.cellId = cellId;
	}

	public Integer getAreaCode() {
		return (areaCode > -1) ? areaCode : null;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * Only the exact Integer.MAX_VALUE sentinel is filtered, so 0 and negative values are
	 * reported.
	 */
	public Integer getArfcn() {
		return (arfcn != Integer.MAX_VALUE) ? arfcn : null;
	}

	public void setArfcn(int arfcn) {
		this.arfcn = arfcn;
	}

	/**
	 * Only the exact sentinel is filtered, so a negative strength such as -95 is returned as is.
	 */
	public Integer getSignalStrength() {
		return (signalStrength != Integer.MAX_VALUE) ? signalStrength : null;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}

	public String getDeviceVendor() {
		return deviceVendor;
	}

	public void setDeviceVendor(String deviceVendor) {
		this.deviceVendor = deviceVendor;
	}

	public String getHostApplicationName() {
		return hostApplicationName;
	}

	public void setHostApplicationName(String hostApplicationName) {
		this.hostApplicationName = hostApplicationName;
	}

	public String getHostApplicationPackageName() {
		return hostApplicationPackageName;
	}

	public void setHostApplicationPackageName(String hostApplicationPackageName) {
		this.hostApplicationPackageName = hostApplicationPackageName;
	}

	public String getHostApplicationVersion() {
		return hostApplicationVersion;
	}

	public void setHostApplicationVersion(String hostApplicationVersion) {
		this.hostApplicationVersion = hostApplicationVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenceKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}

	public String getNrState() {
		return nrState;
	}

	public void setNrState(String nrState) {
		this.nrState = nrState;
	}

	/**
	 * Requires a positive time; both 0 and the reset value -1 give null.
	 */
	public Long getLocationRequestTime() {
		return (locationRequestTime > 0) ? locationRequestTime : null;
	}

	public void setLocationRequestTime(long locationRequestTime) {
		this.locationRequestTime = locationRequestTime;
	}

	/**
	 * Returns the raw long, so callers see -1 until setServiceUptime is called.
	 */
	public long getServiceUptime() {
		return serviceUptime;
	}

	public void setServiceUptime(long serviceUptime) {
		this.serviceUptime = serviceUptime;
	}

	public long getServiceStartedOn() {
		return serviceStartedOn;
	}

	public void setServiceStartedOn(long serviceStartedOn) {
		this.serviceStartedOn = serviceStartedOn;
	}

	public String getEndReason() {
		return endReason;
	}

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}

	/**
	 * Reports the flag that gates all location getters and getTileId.
	 */
	public boolean isHasLocation() {
		return hasLocation;
	}

	public void setHasLocation(boolean hasLocation) {
		this.hasLocation = hasLocation;
	}

	/**
	 * Values of 0 and above are reported; the reset value -1 gives null.
	 */
	public Long getVoiceCall() {
		return (voiceCall > -1) ? voiceCall : null;
	}

	public void setVoiceCall(long voiceCall) {
		this.voiceCall = voiceCall;
	}

	/**
	 * The six deviation getters report any value above -1, so 0 is reported and the reset value -1
	 * gives null.
	 */
	public Double getDlSpeedAverageDeviation() {
		return (dlSpeedAverageDeviation > -1) ? dlSpeedAverageDeviation : null;
	}

	public void setDlSpeedAverageDeviation(double dlSpeedAverageDeviation) {
		this.dlSpeedAverageDeviation = dlSpeedAverageDeviation;
	}

	public Double getUlSpeedAverageDeviation() {
		return (ulSpeedAverageDeviation > -1) ? ulSpeedAverageDeviation : null;
	}

	public void setUlSpeedAverageDeviation(double ulSpeedAverageDeviation) {
		this.ulSpeedAverageDeviation = ulSpeedAverageDeviation;
	}

	public Double getDlBytesAverageDeviation() {
		return (dlBytesAverageDeviation > -1) ? dlBytesAverageDeviation : null;
	}

	public void setDlBytesAverageDeviation(double dlBytesAverageDeviation) {
		this.dlBytesAverageDeviation = dlBytesAverageDeviation;
	}

	public Double getUlBytesAverageDeviation() {
		return (ulBytesAverageDeviation > -1) ? ulBytesAverageDeviation : null;
	}

	public void setUlBytesAverageDeviation(double ulBytesAverageDeviation) {
		this.ulBytesAverageDeviation = ulBytesAverageDeviation;
	}

	public Double getDlPacketsAverageDeviation() {
		return (dlPacketsAverageDeviation > -1) ? dlPacketsAverageDeviation : null;
	}

	public void setDlPacketsAverageDeviation(double dlPacketsAverageDeviation) {
		this.dlPacketsAverageDeviation = dlPacketsAverageDeviation;
	}

	public Double getUlPacketsAverageDeviation() {
		return (ulPacketsAverageDeviation > -1) ? ulPacketsAverageDeviation : null;
	}

	public void setUlPacketsAverageDeviation(double ulPacketsAverageDeviation) {
		this.ulPacketsAverageDeviation = ulPacketsAverageDeviation;
	}

	/**
	 * Null while the field still holds Long.MAX_VALUE, its reset value.
	 */
	public Long getProbeRelativeOWDMin() {
		return (probeRelativeOWDMin < Long.MAX_VALUE) ? probeRelativeOWDMin : null;
	}

	public void setProbeRelativeOWDMin(long probeRelativeOWDMin) {
		this.probeRelativeOWDMin = probeRelativeOWDMin;
	}

	/**
	 * Null while the field still holds Long.MIN_VALUE, its reset value.
	 */
	public Long getProbeRelativeOWDMax() {
		return (probeRelativeOWDMax > Long.MIN_VALUE) ? probeRelativeOWDMax : null;
	}

	public void setProbeRelativeOWDMax(long probeRelativeOWDMax) {
		this.probeRelativeOWDMax = probeRelativeOWDMax;
	}

	/**
	 * Null while the field still holds Double.MAX_VALUE; any smaller value, negatives included, is
	 * reported.
	 */
	public Double getProbeRelativeOWDAvg() {
		return (probeRelativeOWDAvg < Double.MAX_VALUE) ? probeRelativeOWDAvg : null;
	}

	public void setProbeRelativeOWDAvg(double probeRelativeOWDAvg) {
		this.probeRelativeOWDAvg = probeRelativeOWDAvg;
	}

	public Double getProbeRelativeOWDAverageDeviation() {
		return (probeRelativeOWDAverageDeviation < Double.MAX_VALUE) ? probeRelativeOWDAverageDeviation : null;
	}

	public void setProbeRelativeOWDAverageDeviation(double probeRelativeOWDAverageDeviation) {
		this.probeRelativeOWDAverageDeviation = probeRelativeOWDAverageDeviation;
	}

	/**
	 * Reports counts of 0 and up; the reset value -1 gives null.
	 */
	public Integer getEchosOutOfOrder() {
		return (echosOutOfOrder > -1) ? echosOutOfOrder : null;
	}

	public void setEchosOutOfOrder(int echosOutOfOrder) {
		this.echosOutOfOrder = echosOutOfOrder;
	}

	public Integer getEchoDuplicates() {
		return (echoDuplicates > -1) ? echoDuplicates : null;
	}

	public void setEchoDuplicates(int echoDuplicates) {
		this.echoDuplicates = echoDuplicates;
	}

	/**
	 * Any jitter above -1 is reported, 0 included.
	 */
	public Double getEchosJitter() {
		return (echosJitter > -1) ? echosJitter : null;
	}

	public void setEchosJitter(double echosJitter) {
		this.echosJitter = echosJitter;
	}

	/**
	 * Null while the field still holds Integer.MAX_VALUE, its reset value.
	 */
	public Integer getEchoServerProcessingOffsetMin() {
		return (echoServerProcessingOffsetMin < Integer.MAX_VALUE) ? echoServerProcessingOffsetMin : null;
	}

	public void setEchoServerProcessingOffsetMin(int echoServerProcessingOffsetMin) {
		this.echoServerProcessingOffsetMin = echoServerProcessingOffsetMin;
	}

	/**
	 * Null while the field still holds Integer.MIN_VALUE, its reset value.
	 */
	public Integer getEchoServerProcessingOffsetMax() {
		return (echoServerProcessingOffsetMax > Integer.MIN_VALUE) ? echoServerProcessingOffsetMax : null;
	}

	public void setEchoServerProcessingOffsetMax(int echoServerProcessingOffsetMax) {
		this.echoServerProcessingOffsetMax = echoServerProcessingOffsetMax;
	}

	/**
	 * Unlike the min and max, the average uses -1 as unset, so an average of -1 or lower also
	 * comes back as null.
	 */
	public Double getEchoServerProcessingOffsetAvg() {
		return (echoServerProcessingOffsetAvg > -1) ? echoServerProcessingOffsetAvg : null;
	}

	public void setEchoServerProcessingOffsetAvg(double echoServerProcessingOffsetAvg) {
		this.echoServerProcessingOffsetAvg = echoServerProcessingOffsetAvg;
	}

	/**
	 * Returns "" rather than null when unset, because reset writes the empty string.
	 */
	public String getCellMCC() {
		return cellMCC;
	}

	public void setCellMCC(String cellMCC) {
		this.cellMCC = cellMCC;
	}

	public String getCellMNC() {
		return cellMNC;
	}

	public void setCellMNC(String cellMNC) {
		this.cellMNC = cellMNC;
	}

	/**
	 * Returned raw as a primitive, so callers see -1 when no secondary cell id was set.
	 */
	public long getCellIdSecondary() {
		return cellIdSecondary;
	}

	public void setCellIdSecondary(long cellIdSecondary) {
		this.cellIdSecondary = cellIdSecondary;
	}

	/**
	 * Gated only on hasLocation, so a tile id of 0 is reported whenever the location flag is true.
	 */
	public Long getTileId() {
		return hasLocation ? tileId : null;
	}

	/**
	 * Duration and both start times are returned raw; 0 after reset means not yet set.
	 */
	public long getDuration() {
		return duration;
	}

	public long getStartedMonotonic() {
		return startedMonotonic;
	}

	public long getStartedWallclock() {
		return startedWallclock;
	}

	/**
	 * The throughput getters below report only positive values, so a measured 0 is
	 * indistinguishable from unset and comes back as null.
	 */
	public Double getDownloadConstrainedSpeed() {
		return (downloadConstrainedSpeed > 0) ? downloadConstrainedSpeed : null;
	}

	public Long getDownloadConstrainedDuration() {
		return (downloadConstrainedDuration > 0) ? downloadConstrainedDuration : null;
	}

	public Double getDownloadUnconstrainedSpeed() {
		return (downloadUnconstrainedSpeed > 0) ? downloadUnconstrainedSpeed : null;
	}

	public Long getDownloadUnconstrainedDuration() {
		return (downloadUnconstrainedDuration > 0) ? downloadUnconstrainedDuration : null;
	}

	public Long getDownloadTotalBytes() {
		return (downloadTotalBytes > 0) ? downloadTotalBytes : null;
	}

	public Double getDownloadAverageSpeed() {
		return (downloadAverageSpeed > 0) ? downloadAverageSpeed : null;
	}

	public Double getUploadConstrainedSpeed() {
		return (uploadConstrainedSpeed > 0) ? uploadConstrainedSpeed : null;
	}

	public Long getUploadConstrainedDuration() {
		return (uploadConstrainedDuration > 0) ? uploadConstrainedDuration : null;
	}

	public Double getUploadUnconstrainedSpeed() {
		return (uploadUnconstrainedSpeed > 0) ? uploadUnconstrainedSpeed : null;
	}

	public Long getUploadUnconstrainedDuration() {
		return (uploadUnconstrainedDuration > 0) ? uploadUnconstrainedDuration : null;
	}

	public Long getUploadTotalBytes() {
		return (uploadTotalBytes > 0) ? uploadTotalBytes : null;
	}

	public Double getUploadAverageSpeed() {
		return (uploadAverageSpeed > 0) ? uploadAverageSpeed : null;
	}

	/**
	 * Values of 0 and up are reported; the reset value -1 gives null.
	 */
	public Double getLatency() {
		return (latency > -1) ? latency : null;
	}

	public Double getLatencyAverageDeviation() {
		return (latencyAverageDeviation > -1) ? latencyAverageDeviation : null;
	}

	/**
	 * Values of 0 and up are reported; the reset value -1 gives null.
	 */
	public Long getLatencyMax() {
		return (latencyMax > -1) ? latencyMax : null;
	}

	/**
	 * Returned raw, so 0 after reset cannot be told apart from a real 0 reading.
	 */
	public double getBatteryLevel() {
		return batteryLevel;
	}

	public String getTechType() {
		return techType;
	}

	public int getCellTech() {
		return cellTech;
	}

	public String getSsid() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public boolean isHostApplicationActive() {
		return hostApplicationActive;
	}

	public boolean isScreenOn() {
		return screenOn;
	}

	public boolean isJobService() {
		return jobService;
	}

	/**
	 * Returns the stored address after passing it through Util.obscureIP, so it may differ from
	 * what setIpAddress stored.
	 */
	public String getIpAddress() {
		return Util.obscureIP(ipAddress);
	}

	public String getProbeServerIpAddress() {
		return probeServerIpAddress;
	}

	/**
	 * This and the next few getters are package-private and return raw values, -1 for unset ids.
	 */
	boolean isSimChanged() {
		return isSimChanged;

	}

	int getHostApplicationId() {
		return hostApplicationId;
	}



	int getDeviceId() {
		return deviceId;
	}

	/**
	 * Returns -1 after reset(true) until setSessionNumbers or setUserSession gives it a value.
	 */
	int getUserSession() { return userSession; }

	/**
	 * String values used for endReason; the fields are static but not final, so code elsewhere
	 * could reassign them.
	 */
	static class EndReason {
		static String TIME_LIMIT = "TIME_LIMIT";
		static String HANDOVER = "HANDOVER";
		static String TECH = "TECH";
		static String ERROR = "ERROR";
		static String NO_DATA = "NO_DATA";
	}

	/**
	 * Prints the raw fields, sentinels included, such as -1, Integer.MAX_VALUE or Long.MIN_VALUE,
	 * instead of the nulls the getters return, and uses ipAddress without obscureIP.
	 */
	@Override
	public String toString() {
		return "Session{" +
				"sessionNumber=" + sessionNumber +
				", userSession=" + userSession +
				", installationNumber=" + installationNumber +
				", subscriberMNC='" + subscriberMNC + '\'' +
				", subscriberMCC='" + subscriberMCC + '\'' +
				", networkMNC='" + networkMNC + '\'' +
				", networkMCC='" + networkMCC + '\'' +
				", simCardName='" + simCardName + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", locationSource='" + locationSource + '\'' +
				", locationTime=" + locationTime +
				", locationSpeed=" + locationSpeed +
				", locationAccuracy=" + locationAccuracy +
				", altitude=" + altitude +
				", altitudeAccuracy=" + altitudeAccuracy +
				", tileId=" + tileId +
				", duration=" + duration +
				", startedMonotonic=" + startedMonotonic +
				", startedWallclock=" + startedWallclock +
				", downloadConstrainedSpeed=" + downloadConstrainedSpeed +
				", downloadConstrainedDuration=" + downloadConstrainedDuration +
				", downloadUnconstrainedSpeed=" + downloadUnconstrainedSpeed +
				", downloadUnconstrainedDuration=" + downloadUnconstrainedDuration +
				", downloadTotalBytes=" + downloadTotalBytes +
				", downloadTotalPackets=" + downloadTotalPackets +
				", downloadAverageSpeed=" + downloadAverageSpeed +
				", uploadConstrainedSpeed=" + uploadConstrainedSpeed +
				", uploadConstrainedDuration=" + uploadConstrainedDuration +
				", uploadUnconstrainedSpeed=" + uploadUnconstrainedSpeed +
				", uploadUnconstrainedDuration=" + uploadUnconstrainedDuration +
				", uploadTotalBytes=" + uploadTotalBytes +
				", uploadTotalPackets=" + uploadTotalPackets +
				", uploadAverageSpeed=" + uploadAverageSpeed +
				", latency=" + latency +
				", latencyAverageDeviation=" + latencyAverageDeviation +
				", latencyMax=" + latencyMax +
				", latencyMin=" + latencyMin +
				", ipAddress='" + ipAddress + '\'' +
				", batteryLevel=" + batteryLevel +
				", techType='" + techType + '\'' +
				", cellTech=" + cellTech +
				", ssid='" + ssid + '\'' +
				", bssid='" + bssid + '\'' +
				", probeServerIpAddress='" + probeServerIpAddress + '\'' +
				", hostApplicationActive=" + hostApplicationActive +
				", screenOn=" + screenOn +
				", hostApplicationId=" + hostApplicationId +
				", deviceId=" + deviceId +
				", simCardId=" + simCardId +
				", isSimChanged=" + isSimChanged +
				", jobService=" + jobService +
				", hostActivityId=" + hostActivityId +
				", multiSim=" + multiSim +
				", isRoaming=" + isRoaming +
				", optional1='" + optional1 + '\'' +
				", optional2='" + optional2 + '\'' +
				", optional3='" + optional3 + '\'' +
				", echosReceived=" + echosReceived +
				", echosSent=" + echosSent +
				", probesReceived=" + probesReceived +
				", probesLost=" + probesLost +
				", cellId=" + cellId +
				", areaCode=" + areaCode +
				", arfcn=" + arfcn +
				", signalStrength=" + signalStrength +
				", deviceModel='" + deviceModel + '\'' +
				", deviceOsVersion='" + deviceOsVersion + '\'' +
				", deviceVendor='" + deviceVendor + '\'' +
				", hostApplicationName='" + hostApplicationName + '\'' +
				", hostApplicationPackageName='" + hostApplicationPackageName + '\'' +
				", hostApplicationVersion='" + hostApplicationVersion + '\'' +
				", sdkVersion='" + sdkVersion + '\'' +
				", licenceKey='" + licenceKey + '\'' +
				", nrState='" + nrState + '\'' +
				", locationRequestTime=" + locationRequestTime +
				", serviceUptime=" + serviceUptime +
				", serviceStartedOn=" + serviceStartedOn +
				", endReason='" + endReason + '\'' +
				", hasLocation=" + hasLocation +
				", voiceCall=" + voiceCall +
				", dlSpeedAverageDeviation=" + dlSpeedAverageDeviation +
				", ulSpeedAverageDeviation=" + ulSpeedAverageDeviation +
				", dlBytesAverageDeviation=" + dlBytesAverageDeviation +
				", ulBytesAverageDeviation=" + ulBytesAverageDeviation +
				", dlPacketsAverageDeviation=" + dlPacketsAverageDeviation +
				", ulPacketsAverageDeviation=" + ulPacketsAverageDeviation +
				", probeRelativeOWDMin=" + probeRelativeOWDMin +
				", probeRelativeOWDMax=" + probeRelativeOWDMax +
				", probeRelativeOWDAvg=" + probeRelativeOWDAvg +
				", probeRelativeOWDAverageDeviation=" + probeRelativeOWDAverageDeviation +
				", echosOutOfOrder=" + echosOutOfOrder +
				", echoDuplicates=" + echoDuplicates +
				", echosJitter=" + echosJitter +
				", echoServerProcessingOffsetMin=" + echoServerProcessingOffsetMin +
				", echoServerProcessingOffsetMax=" + echoServerProcessingOffsetMax +
				", echoServerProcessingOffsetAvg=" + echoServerProcessingOffsetAvg +
				", cellIdSecondary=" + cellIdSecondary +
				", report=" + report +
				'}';
	}

	/**
	 * Implements Report by naming this record kind with the fixed string "session".
	 */
	@Override
	public String getType() {
		return "session";
	}
}
