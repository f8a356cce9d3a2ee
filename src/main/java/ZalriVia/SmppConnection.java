/*
 * Implements an SMS client session that speaks either SMPP (protocolType 0) or CIMD2 (protocolType
 * 1) over the socket supplied by SmsSessionBase. Setters and handleConfig collect addressing and
 * delivery options. connect binds or logs in. The submit, data, query, cancel and replace methods
 * build a request and usually block until the matching reply arrives. Waiting works by polling
 * input: processInput reassembles incoming bytes into SMPP PDUs (a 16-byte header, then the body)
 * or into CIMD packets ended by byte 0x03. It answers incoming deliveries and enquiries itself and
 * records replies for the waiting caller. The caller and processInput share state under lock:
 * sequenceNumber, waitingForResponse, receivedSequence and responseBytes. Results and incoming
 * traffic reach the SmppListener callbacks.
 */
package ZalriVia;

import java.util.Vector;

/**
 * Relies on inherited members lock, pollInput, resetInput, sendAllInChunks, reportError,
 * pendingError and isConnected for socket handling. DerException is unchecked:
 * setGsmSpecificFeatures and setConnected throw or propagate it without a throws clause.
 */
public class SmppConnection extends SmsSessionBase {
	private String userId = "";
	private String password = "";
	private int protocolType = 0; // 0: SMPP, 1: CIMD2
	/**
	 * Indexed by smppVersion, which setSmppVersion keeps in 0..2 so the index stays inside these
	 * three entries; sendBind writes the chosen single byte as the interface version.
	 */
	public static final byte[] versionBytes = { 'P', '4', '3' };
	private int smppVersion = 1;

	/**
	 * Bind or login state of this session, separate from the socket state that isConnected()
	 * reports. connect sets it only after the bind or login call returns; disconnect and
	 * onDisconnect clear it. While it is true, userId, password and smppVersion cannot be changed.
	 */
	private boolean connected = false;

	/**
	 * Indexed by serviceType, which setServiceType keeps in 0..7. The chosen entry is written as
	 * the first string of submit, data and cancel PDUs.
	 */
	public static final String[] serviceTypeNames = { "", "CMT", "CPT", "VMN", "VMA", "WAP", "USSD", "CBS" };
	private int serviceType = 0;

	private String systemType = "";
	private int sourceTon = 0;
	private int destTon = 0;
	private int sourceNpi = 1;
	private int destNpi = 1;

	/**
	 * Holds SmppRecipient objects; addRecipient caps the count at 255, and ensureRecipient fills a
	 * null slot lazily.
	 */
	private Vector recipients = new Vector();

	public static final int[] bindModes = { 1, 2 };
	private int messageMode;
	/**
	 * Indexed by messageType (0..2) and ORed into esm_class by buildEsmClass; parseEsmClass maps
	 * back by masking esm_class with 0x24, the union of these bits.
	 */
	public static final int[] messageTypeMasks = { 0, 0x04, 0x20 };
	private int messageType;
	private int ansiSpecificFeatures;
	private int gsmSpecificFeatures;

	private int mcReceipt;
	private int smeAckReceipt;
	private boolean intermediateNotification;

	private String validityPeriod = "";
	private String scheduleDeliveryTime = "";
	private String sourceAddress = "";
	private int messagePriority = 1;

	private int protocolId = 0;
	private int dataCoding = 0;

	private String lastMessageId = "";

	/**
	 * Holds the whole SMPP PDU currently being received, header included, sized from its length
	 * field once the header is complete.
	 */
	private byte[] readBuffer = EMPTY_BYTES;
	/**
	 * Copy of the last PDU accepted as a reply; sendAndWaitInternal wraps it in the PduBuffer it
	 * returns.
	 */
	private byte[] responseBytes = EMPTY_BYTES;
	/**
	 * Four 4-byte header fields: length, command id, status and sequence.
	 */
	private byte[] headerBuffer = new byte[4 * 4];
	/**
	 * Count of bytes of the current incoming PDU received so far. It is used as the offset into
	 * headerBuffer while reading the header and into readBuffer while reading the body.
	 */
	private int headerOffset = 0;
	/**
	 * Request body under construction; reused by every SMPP builder and also by the deliver_sm
	 * reply in processInput.
	 */
	private PduBuffer pendingPdu;

	/**
	 * Filled by processInput from each complete PDU header.
	 */
	private int receivedCommandId = 0;
	private int receivedCommandStatus = 0;
	/**
	 * Sequence of the last reply accepted by processInput. sendAndWaitInternal sets it to -1
	 * before sending and stops waiting once it equals the sequence just sent.
	 */
	private int receivedSequence = 0;

	private int readState = 0; // 0: header, 1: body, 2: complete
	/**
	 * Next sequence to use. The SMPP send methods post-increment it, and connect resets it to 1 on
	 * a fresh socket. nextCimdSeq keeps it in 1..128 and turns it into odd CIMD numbers.
	 */
	private int sequenceNumber = 1;
	/**
	 * When false, submits and sendCommand send without waiting and return the sequence number as a
	 * string (empty bytes for sendCommand).
	 */
	private boolean synchronousMode = true;
	/**
	 * True while a send-and-wait or CIMD exchange is in progress; isIdle reports the inverse. It
	 * is also cleared by dispatchCimd on error operations 98 and 99.
	 */
	private boolean waitingForResponse = false;
	/**
	 * Command id with the high bit set, for example 4 becomes 0x80000004; processInput only
	 * accepts a reply with this id.
	 */
	private int expectedResponseId = 0;
	private static final byte[] emptyBytes = { 0, 0, 0, 0 };

	// Property fields
	private String addressRange = "";
	private int bindMode = 0;
	private String messageInServiceType = "";
	private byte messageInSourceTon = 0;
	private byte messageInSourceNpi = 0;
	private String messageInSourceAddress = "";
	private byte messageInDestTon = 0;
	private byte messageInDestNpi = 0;
	private String messageInDestAddress = "";
	private byte messageInEsmClass = 0;
	private byte messageInProtId = 0;
	private byte messageInPriority = 0;
	private String messageInScheduledDelivery = "";
	private String messageInValidityPeriod = "";
	private byte messageInRegisteredDelivery = 0;
	private boolean messageInReplaceIfPresent = false;
	private byte messageInDataCoding = 0;
	private byte messageInSmDefaultMsgId = 0;
	private String messageInMessage = "";
	private int messageInError = 0;
	private String messageInTimestamp = "";
	private String messageInReceiptedMessageId = "";

	private String customTlv = "";

	private boolean splitLargeMessages = false;
	private int splitMessageMethod = 0;

	/**
	 * Concatenation reference shared by all segments of one split message; see nextSegmentRef for
	 * its cycle.
	 */
	private int segmentCounter = 0;
	/**
	 * When false, submit builds the PDU and returns it hex-encoded without sending it, and
	 * sendMessageInternal opens no temporary connection.
	 */
	private boolean sendSubmitPdu = true;

	/**
	 * TLV block carrying segment reference, count and part number, used when splitMessageMethod is
	 * 1. sendSegmentedMessage rebuilds it for each split and patches its last byte for every
	 * segment.
	 */
	private byte[] udhBytes = EMPTY_BYTES;

	private int subAddr = 0;
	/**
	 * Accumulates incoming CIMD bytes until an end byte 0x03 completes a packet; flushOtherData
	 * also inspects it for stray bytes.
	 */
	private PacketBuffer packetBuffer = new PacketBuffer();
	/**
	 * CIMD packets that dispatchCimd did not handle, kept in arrival order for readCimd.
	 */
	private Vector pendingCimdPackets = new Vector();

	/**
	 * If non-empty, sendCimdLogin polls input until this text appears in packetBuffer before
	 * logging in.
	 */
	private String waitForBanner = "";
	private int statusReportRequest = 0;
	/**
	 * Split thresholds in bytes: maxSmsLength applies to SMPP and maxCimdSmsLength to CIMD.
	 */
	private int maxSmsLength = 140;
	private int maxCimdSmsLength = 160;

	/**
	 * Passed as translateHex by submitMessage, so the CIMD path looks for a leading UDH in plain
	 * text submissions only when this is set.
	 */
	private boolean detectCimdUdh = false;

	/**
	 * Receives every callback; stays null unless the object given implements SmppListener, in
	 * which case each notification is dropped.
	 */
	private SmppListener listener = null;

	/**
	 * Any DerException from initialize is ignored here, so construction never fails on the
	 * defaults.
	 */
	public SmppConnection(Object listener, Object sessionData) {
		super(listener, sessionData);
		try {
			initialize();
		} catch (DerException ex) {
		}
		// The base class is given the object either way, but only an SmppListener gets this
		// class's callbacks.
		if (listener instanceof SmppListener)
			this.listener = (SmppListener) listener;
	}

	/**
	 * Keeps this class's typed listener in step with the base one; a non-SmppListener leaves the
	 * previous typed listener in place.
	 */
	@Override
	public void setListener(Object l) {
		if (l instanceof SmppListener)
			this.listener = (SmppListener) l;
		super.setListener(l);
	}

	/**
	 * true connects with the stored userId and password; false disconnects only if the socket is
	 * open.
	 */
	@Override
	public void setConnected(boolean c) {
		if (c)
			connect(userId, password);
		else if (isConnected())
			disconnect();
	}

	public boolean isIdle() {
		return !waitingForResponse;
	}

	public void setUserId(String userId) throws DerException {
		if (connected)
			throw new DerException(621, "You cannot change UserId while connected.");
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setPassword(String password) throws DerException {
		if (connected)
			throw new DerException(621, "You cannot change Password while connected.");
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setHost(String host) throws DerException {
		setRemoteHost(host);
	}

	public String getHost() {
		return getRemoteHost();
	}

	public void setPort(int port) throws DerException {
		setRemotePort(port);
	}

	public int getPort() {
		return getRemotePort();
	}

	/**
	 * bindMode 0 sends Bind As Transceiver, 1 Bind As Transmitter and 2 Bind As Receiver (see
	 * sendBind). Passing false resets the mode to 0 even when the other setter chose it.
	 */
	public void setBindAsTransmitter(boolean b) {
		if (b)
			bindMode = 1;
		else
			bindMode = 0;
	}

	public boolean isBindAsTransmitter() {
		return bindMode==1;
	}

	/**
	 * Like setBindAsTransmitter: setBindAsReceiver(false) after setBindAsTransmitter(true) leaves
	 * bindMode 0.
	 */
	public void setBindAsReceiver(boolean b) {
		if (b)
			bindMode = 2;
		else
			bindMode = 0;
	}

	public boolean isBindAsReceiver() {
		return bindMode==2;
	}

	/**
	 * The range 0..2 matches the three entries of versionBytes.
	 */
	public void setSmppVersion(int smppVersion) throws DerException {
		if (connected)
			throw new DerException(621, "You cannot change SMPPVersion while connected.");
		if (smppVersion < 0 || smppVersion > 2)
			throw new DerException(624, "Unsupported SMPPVersion.");
		this.smppVersion = smppVersion;
	}

	public int getSmppVersion() {
		return smppVersion;
	}

	/**
	 * Two bits wide: buildRegisteredDelivery places it in bits 0 and 1.
	 */
	public void setMcReceipt(int mcReceipt) throws DerException {
		if (mcReceipt < 0 || mcReceipt > 3)
			throw new DerException(623, "MC receipt must be between 0 and 3.");
		this.mcReceipt = mcReceipt;
	}

	public int getMcReceipt() {
		return mcReceipt;
	}

	/**
	 * Placed in bits 2 and 3 of registered_delivery by buildRegisteredDelivery.
	 */
	public void setSmeAckReceipt(int smeAckReceipt) throws DerException {
		if (smeAckReceipt < 0 || smeAckReceipt > 3)
			throw new DerException(623, "SME acknowledgement receipt must be between 0 and 3.");
		this.smeAckReceipt = smeAckReceipt;
	}

	public int getSmeAckReceipt() {
		return smeAckReceipt;
	}

	public void setIntermediateNotification(boolean intermediateNotification) {
		this.intermediateNotification = intermediateNotification;
	}

	public boolean isIntermediateNotification() {
		return intermediateNotification;
	}

	public void setValidityPeriod(String validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getValidityPeriod() {
		return validityPeriod;
	}

	public void setScheduleDeliveryTime(String scheduleDeliveryTime) {
		this.scheduleDeliveryTime = scheduleDeliveryTime;
	}

	public String getScheduleDeliveryTime() {
		return scheduleDeliveryTime;
	}

	/**
	 * Written as the priority byte of submit PDUs.
	 */
	public void setMessagePriority(int messagePriority) throws DerException {
		if (messagePriority < 0 || messagePriority > 3)
			throw new DerException(623, "Message Priority must be between 0 and 3.");
		this.messagePriority = messagePriority;
	}

	public int getMessagePriority() {
		return messagePriority;
	}

	public String getLastMessageId() {
		return lastMessageId;
	}

	public void setServiceType(int serviceType) throws DerException {
		if (serviceType < 0 || serviceType >= serviceTypeNames.length)
			throw new DerException(623, "Service type must be between 0 and " + (serviceTypeNames.length - 1) + ".");
		this.serviceType = serviceType;
	}

	public int getServiceType() {
		return serviceType;
	}

	/**
	 * Checks the character count of the string against 12.
	 */
	public void setSystemType(String systemType) throws DerException {
		if (systemType.length() > 12)
			throw new DerException(623, "System type cannot be longer than 12 bytes.");
		this.systemType = systemType;
	}

	public String getSystemType() {
		return systemType;
	}

	/**
	 * Throws 202 for an index outside the list; a null slot is replaced by a new default
	 * SmppRecipient before it is returned.
	 */
	public SmppRecipient getRecipient(int recipientIndex) throws DerException {
		ensureRecipient(recipientIndex);
		return (SmppRecipient) recipients.elementAt(recipientIndex);
	}

	void ensureRecipient(int index) throws DerException {
		if (index < 0 || index >= recipients.size())
			throw new DerException(202, "Invalid SMPPRecipientIndex.");
		if (recipients.elementAt(index) == null)
			recipients.setElementAt(new SmppRecipient(), index);
	}

	/**
	 * Returns the live Vector. A caller's changes affect later sends and are not limited by the
	 * 255 cap in addRecipient.
	 */
	public Vector getRecipients() {
		return recipients;
	}

	/**
	 * Becomes the low two bits of esm_class; for CIMD, addMessageClass maps it to a message class
	 * parameter.
	 */
	public void setMessageMode(int messageMode) throws DerException {
		if (messageMode < 0 || messageMode > 3)
			throw new DerException(623, "MessageMode must be between 0 and 3.");
		this.messageMode = messageMode;
	}

	public int getMessageMode() {
		return messageMode;
	}

	/**
	 * Index into messageTypeMasks.
	 */
	public void setMessageType(int messageType) throws DerException {
		if (messageType < 0 || messageType > 2)
			throw new DerException(623, "MessageType must be between 0 and 2.");
		this.messageType = messageType;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getGsmSpecificFeatures() {
		return gsmSpecificFeatures;
	}

	/**
	 * Shifted into bits 6 and 7 of esm_class. sendSegmentedMessage sets it to 1 for the UDH
	 * splitting method, and parseDeliverSm treats 1 as a leading UDH.
	 */
	public void setGsmSpecificFeatures(int gsmSpecificFeatures) {
		if (gsmSpecificFeatures < 0 || gsmSpecificFeatures > 3)
			throw new DerException(623, "GSMSpecificFeatures must be between 0 and 3.");
		this.gsmSpecificFeatures = gsmSpecificFeatures;
	}

	public int getAnsiSpecificFeatures() {
		return ansiSpecificFeatures;
	}

	/**
	 * Shifted into bits 3 and 4 of esm_class.
	 */
	public void setAnsiSpecificFeatures(int ansiSpecificFeatures) {
		if (ansiSpecificFeatures < 0 || ansiSpecificFeatures > 3)
			throw new DerException(623, "ANSISpecificFeatures must be between 0 and 3.");
		this.ansiSpecificFeatures = ansiSpecificFeatures;
	}

	/**
	 * The text "localhost", in any case, is replaced by getLocalHost() on every call. All PDUs and
	 * CIMD packets take their source address through this getter.
	 */
	public String getSourceAddress() {
		if (sourceAddress.equalsIgnoreCase("localhost"))
			return getLocalHost();
		return sourceAddress;
	}

	/**
	 * A null source is stored as an empty string so the getter never returns null.
	 */
	public void setSourceAddress(String sourceAddress) throws DerException {
		this.sourceAddress = sourceAddress != null ? sourceAddress : "";
	}

	public String getAddressRange() {
		return addressRange;
	}

	public void setAddressRange(String addressRange) throws DerException {
		this.addressRange = addressRange;
	}

	public int getSourceTon() {
		return sourceTon;
	}

	public void setSourceTon(int sourceTon) throws DerException {
		this.sourceTon = sourceTon;
	}

	public int getSourceNpi() {
		return sourceNpi;
	}

	public void setSourceNpi(int sourceNpi) throws DerException {
		this.sourceNpi = sourceNpi;
	}

	public int getDestTon() {
		return destTon;
	}

	public void setDestTon(int destTon) throws DerException {
		this.destTon = destTon;
	}

	public int getDestNpi() {
		return destNpi;
	}

	public void setDestNpi(int destNpi) throws DerException {
		this.destNpi = destNpi;
	}

	public int getDataCoding() {
		return dataCoding;
	}

	public void setDataCoding(int dataCoding) throws DerException {
		this.dataCoding = dataCoding;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(int protocolId) throws DerException {
		this.protocolId = protocolId;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * Looks up a named property. A get returns the value as text. A set applies the value and
	 * returns "" from the end of the chain, except HexString, which returns the submit result. The
	 * MessageIn entries only match a get; a set of one of them finds no branch here and falls to
	 * the base class.
	 */
	@Override
	protected String handleConfig(ConfigProperty param) throws DerException {
		if (param.matches("AddressRange")) {
			if (param.isGet())
				return getAddressRange();
			setAddressRange(param.getString());
		} else if (param.matches("SourceTON")) {
			if (param.isGet())
				return "" + getSourceTon();
			setSourceTon(param.getInt());
		} else if (param.matches("SourceNPI")) {
			if (param.isGet())
				return "" + getSourceNpi();
			setSourceNpi(param.getInt());
		} else if (param.matches("DestinationTON")) {
			if (param.isGet())
				return "" + getDestTon();
			setDestTon(param.getInt());
		} else if (param.matches("DestinationNPI")) {
			if (param.isGet())
				return "" + getDestNpi();
			setDestNpi(param.getInt());
		} else if (param.matches("ANSISpecificFeatures")) {
			if (param.isGet())
				return "" + getAnsiSpecificFeatures();
			setAnsiSpecificFeatures(param.getInt());
		} else if (param.matches("GSMSpecificFeatures")) {
			if (param.isGet())
				return "" + getGsmSpecificFeatures();
			setGsmSpecificFeatures(param.getInt());
		} else if (param.matches("MessageInError")) {
			if (param.isGet())
				return "" + messageInError;
			messageInError = param.getInt();
		} else if (param.matches("MessageMode")) {
			if (param.isGet())
				return "" + getMessageMode();
			setMessageMode(param.getInt());
		} else if (param.matches("MessageType")) {
			if (param.isGet())
				return "" + getMessageType();
			setMessageType(param.getInt());
		} else if (param.matches("ProtocolId")) {
			if (param.isGet())
				return "" + getProtocolId();
			setProtocolId(param.getInt());
		} else if (param.matches("DataCoding")) {
			if (param.isGet())
				return "" + getDataCoding();
			setDataCoding(param.getInt());
		} else if (param.matches("HexString")) {
			if (param.isGet())
				return "";
			return sendSegmentedMessage(ByteUtil.decode(8, ByteUtil.stringToBytes(param.getString())), true, true);
		} else if (param.matches("MCReceipt")) {
			if (param.isGet())
				return "" + getMcReceipt();
			setMcReceipt(param.getInt());
		} else if (param.matches("SMEAcknowledgement")) {
			if (param.isGet())
				return "" + getSmeAckReceipt();
			setSmeAckReceipt(param.getInt());
		} else if (param.matches("IntermediateNotification")) {
			if (param.isGet())
				return "" + isIntermediateNotification();
			setIntermediateNotification(param.getBoolean());
		} else if (param.matches("BindAsTransmitter")) {
			if (param.isGet())
				return "" + isBindAsTransmitter();
			setBindAsTransmitter(param.getBoolean());
		} else if (param.matches("BindAsReceiver")) {
			if (param.isGet())
				return "" + isBindAsReceiver();
			setBindAsReceiver(param.getBoolean());
		} else if (param.matches("SynchronousSendMessage") || param.matches("SynchronousSendCommand")) {
			if (param.isGet())
				return "" + synchronousMode;
			synchronousMode = param.getBoolean();
		} else if (param.matches("MessageInServiceType") && param.isGet()) {
			return messageInServiceType;
		} else if (param.matches("MessageInSourceAddressTON") && param.isGet()) {
			return "" + messageInSourceTon;
		} else if (param.matches("MessageInSourceAddressNPI") && param.isGet()) {
			return "" + messageInSourceNpi;
		} else if (param.matches("MessageInSourceAddress") && param.isGet()) {
			return messageInSourceAddress;
		} else if (param.matches("MessageInDestinationAddressTON") && param.isGet()) {
			return "" + messageInDestTon;
		} else if (param.matches("MessageInDestinationAddressNPI") && param.isGet()) {
			return "" + messageInDestNpi;
		} else if (param.matches("MessageInDestinationAddress") && param.isGet()) {
			return messageInDestAddress;
		} else if (param.matches("MessageInESMClass") && param.isGet()) {
			return "" + messageInEsmClass;
		} else if (param.matches("MessageInProtID") && param.isGet()) {
			return "" + messageInProtId;
		} else if (param.matches("MessageInPriority") && param.isGet()) {
			return "" + messageInPriority;
		} else if (param.matches("messageInScheduledDelivery") && param.isGet()) {
			return messageInScheduledDelivery;
		} else if (param.matches("MessageInValidityPeriod") && param.isGet()) {
			return messageInValidityPeriod;
		} else if (param.matches("MessageInRegisteredDelivery") && param.isGet()) {
			return "" + messageInRegisteredDelivery;
		} else if (param.matches("MessageInReplaceIfPresent") && param.isGet()) {
			return "" + messageInReplaceIfPresent;
		} else if (param.matches("MessageInDataCoding") && param.isGet()) {
			return "" + messageInDataCoding;
		} else if (param.matches("MessageInSMDefaultMsgId") && param.isGet()) {
			return "" + messageInSmDefaultMsgId;
		} else if (param.matches("MessageInMessage") && param.isGet()) {
			return messageInMessage;
		} else if (param.matches("MessageInTimestamp") && param.isGet()) {
			return messageInTimestamp;
		} else if (param.matches("MessageInReceiptedMessageId") && param.isGet()) {
			return messageInReceiptedMessageId;
		} else if (param.matches("CustomTLV")) {
			if (param.isGet())
				return customTlv;
			customTlv = param.getString();
		} else if (param.matches("SplitLargeMessages")) {
			if (param.isGet())
				return "" + splitLargeMessages;
			splitLargeMessages = param.getBoolean();
		} else if (param.matches("SplitMessageMethod")) {
			if (param.isGet())
				return "" + splitMessageMethod;
			splitMessageMethod = param.getInt();
		} else if (param.matches("ParseIncomingMessagePDU")) {
			if (!param.isGet())
				parseDeliverSm(ByteUtil.decode(8, ByteUtil.stringToBytes(param.getString())));
		} else if (param.matches("SendSubmitPDU")) {
			if (param.isGet())
				return "" + sendSubmitPdu;
			sendSubmitPdu = param.getBoolean();
		} else if (param.matches("SubAddr")) {
			if (param.isGet())
				return "" + subAddr;
			subAddr = param.getInt();
		} else if (param.matches("WaitForBanner")) {
			if (param.isGet())
				return waitForBanner;
			waitForBanner = param.getString();
		} else if (param.matches("StatusReportRequest")) {
			if (param.isGet())
				return "" + statusReportRequest;
			statusReportRequest = param.getInt();
		} else if (param.matches("MaxSMSLength")) {
			if (param.isGet())
				return "" + maxSmsLength;
			maxSmsLength = param.getInt();
		} else if (param.matches("MaxCIMDSMSLength")) {
			if (param.isGet())
				return "" + maxCimdSmsLength;
			maxCimdSmsLength = param.getInt();
		} else if (param.matches("DetectCIMDUDH")) {
			if (param.isGet())
				return "" + detectCimdUdh;
			detectCimdUdh = param.getBoolean();
		} else
			return super.handleConfig(param);
		// Reached after any set that matched one of the branches above.
		return "";
	}

	/**
	 * The 255 limit keeps the recipient count within the single byte written by submit_multi.
	 */
	public void addRecipient(int recipientType, String address) throws DerException {
		if (recipients.size() < 255) {
			SmppRecipient r = new SmppRecipient(address, recipientType);
			recipients.add(r);
		} else
			throw new DerException(623, "Cannot add recipient: already reached max recipient count.");
	}

	/**
	 * Credentials are stored even when already bound. The socket is opened, and the sequence
	 * restarted at 1, only if it is not already open. connected is set after the bind or login
	 * returns, and onStatus is called after that because it reports nothing while connected is
	 * false.
	 */
	public void connect(String userId, String password) throws DerException {
		checkProtocol(-1);
		this.userId = userId;
		this.password = password;
		synchronized (lock) {
			if (!connected) {
				if (!isConnected()) {
					sequenceNumber = 1;
					super.setConnected(true);
				}
				if (protocolType == 0)
					sendBind();
				else if (protocolType == 1)
					sendCimdLogin();
				connected = true;
				onStatus(0, "OK.");
			}
		}
	}

	/**
	 * Bind body order: system id, password, system type, interface version, source TON, source
	 * NPI, address range. The reply status is checked in processInput.
	 */
	public void sendBind() throws DerException {
		checkProtocol(0);
		pendingPdu = new PduBuffer();
		pendingPdu.writeString(userId);
		pendingPdu.writeString(password);
		pendingPdu.writeString(systemType);
		pendingPdu.writeByte(versionBytes[smppVersion]);
		pendingPdu.writeNumber(sourceTon);
		pendingPdu.writeNumber(sourceNpi);
		pendingPdu.writeString(addressRange);
		// bindMode 0 sends command 9 (Bind As Transceiver), 1 sends 2 (Bind As Transmitter) and 2
		// sends 1 (Bind As Receiver), following commandName.
		switch (bindMode) {
		case 0:
			sendAndWait(9, pendingPdu);
			break;
		case 1:
			sendAndWait(2, pendingPdu);
			break;
		case 2:
			sendAndWait(1, pendingPdu);
			break;
		}
	}

	/**
	 * Sends command 6 (Unbind) with a header-only PDU. allowServerHangup lets the socket close
	 * instead of replying without raising 622.
	 */
	public void sendUnbind() throws DerException {
		checkProtocol(0);
		sendAndWaitInternal(6, null, true);
	}

	/**
	 * The finally block closes the socket and clears connected even when unbind or logout throws.
	 */
	@Override
	public void disconnect() throws DerException {
		checkProtocol(-1);
		synchronized (lock) {
			try {
				if (connected) {
					if (protocolType == 0)
						sendUnbind();
					else if (protocolType == 1)
						sendCimdLogout();
				}
			} finally {
				if (isConnected()) {
					connected = false;
					super.setConnected(false);
				}
			}
		}
	}

	/**
	 * The SMPP form sends command 21 with no body, so sendPacket emits a 16-byte header-only PDU.
	 */
	public void sendEnquireLink() throws DerException {
		checkProtocol(-1);
		synchronized (lock) {
			if (protocolType == 0)
				sendAndWait(21, (PduBuffer)null);
			else if (protocolType == 1)
				sendCimdEnquire();
		}
	}

	/**
	 * The raw body goes after the header. In synchronous SMPP mode the full reply PDU, header
	 * included, is returned. Asynchronous mode returns empty bytes, and CIMD returns the reply
	 * packet's bytes.
	 */
	public byte[] sendCommand(int lCommandId, byte[] lPacketBody) throws DerException {
		checkProtocol(-1);
		if (protocolType == 0) {
			PduBuffer body = new PduBuffer();
			body.writeRaw(lPacketBody);
			if (synchronousMode)
				return sendAndWait(lCommandId, body).toByteArray();
			else
				sendAsync(lCommandId, body);
		} else if (protocolType == 1)
			return sendCimdRaw(lCommandId, lPacketBody);
		return EMPTY_BYTES;
	}

	// Return the full PDU, starting with the length field from the smpp header
	protected PduBuffer sendAndWait(int lCommandId, PduBuffer body) throws DerException {
		return sendAndWaitInternal(lCommandId, body, false);
	}

	// Return the full PDU if any, starting with the length field from the smpp
	// header
	protected PduBuffer sendAndWaitInternal(int lCommandId, PduBuffer body, boolean allowServerHangup)
			throws DerException {
		// Only SMPP uses this path. Unless allowServerHangup is true, a socket closing before the
		// reply raises 622.
		checkProtocol(0);
		waitingForResponse = true;
		// Example: query_sm (3) expects 0x80000003.
		expectedResponseId = lCommandId | 0x80000000;
		resetInput();
		// -1 ensures a reply recorded before this call cannot end the wait.
		receivedSequence = -1;
		// Captured before sendWithSequence increments the counter. processInput's check against
		// sequenceNumber - 1 therefore matches this same value.
		int expectedSequence = sequenceNumber;
		sendWithSequence(lCommandId, 0, body);
		synchronized (lock) {
			// Each pollInput can run processInput, which sets receivedSequence when a matching
			// reply arrives. Waking the lock lets other threads blocked on it proceed.
			while (waitingForResponse && isConnected()) {
				pollInput();
				// processInput's fallback branch also records the sequence of any other error-free
				// PDU. A reply with another command id but this sequence therefore ends the wait
				// too.
				waitingForResponse = receivedSequence != expectedSequence;
				ArrayUtil.wakeAll(lock);
			}
			if (!isConnected() && !allowServerHangup)
				throw new DerException(622, "Server disconnected before responding.");
		}
		return new PduBuffer(responseBytes);
	}

	/**
	 * Uses and advances the sequence without recording any expectation, so replies to async sends
	 * go through processInput's fallback branch.
	 */
	protected void sendAsync(int lCommandId, PduBuffer body) throws DerException {
		sendPacket(lCommandId, sequenceNumber++, 0, body);
	}

	protected void sendWithSequence(int lCommandId, int lCommandStatus, PduBuffer body) throws DerException {
		sendPacket(lCommandId, sequenceNumber++, lCommandStatus, body);
	}

	/**
	 * The first 16 bytes of the body array are overwritten with the header, so PduBuffer output
	 * must begin with room for them. The length field is the whole array length: a header-only
	 * enquire_link gives length 16, id 21, status 0 and the current sequence.
	 */
	protected void sendPacket(int lCommandId, int lSequenceNumber, int lCommandStatus, PduBuffer body)
			throws DerException {
		byte[] packetBody = body != null ? body.toByteArray() : new byte[4 * 4];
		ByteUtil.putInt(packetBody.length, packetBody, 0, 4);
		ByteUtil.putInt(lCommandId, packetBody, 4, 4);
		ByteUtil.putInt(lCommandStatus, packetBody, 8, 4);
		ByteUtil.putInt(lSequenceNumber, packetBody, 12, 4);
		String command = commandName(lCommandId);
		String cmdStatus = describeStatus(lCommandStatus);
		// Direction 0 marks outgoing traffic; processInput uses 1 for incoming.
		notifyPdu(0, packetBody, packetBody.length, lCommandId, command, cmdStatus, lSequenceNumber);
		sendAllInChunks(packetBody, 2);
	}

	// All of the message body should be in plain text with no Octet String
	// encoding
	public String submitMessage(String message) throws DerException {
		// Text mode: the string's bytes go out unchanged.
		return sendSegmentedMessage(ByteUtil.stringToBytes(message), false, detectCimdUdh);
	}

	/**
	 * Splits a long message into numbered segments and sends each through sendMessageInternal. It
	 * returns the segment ids joined by single spaces, or the single id when no split happens.
	 */
	private String sendSegmentedMessage(byte[] message, boolean binaryMode, boolean translateHex)
			throws DerException {
		checkProtocol(-1);
		String msgId = "";
		udhBytes = EMPTY_BYTES;
		// CIMD uses its own limit; any other protocol value uses the SMPP one.
		int maxLength = protocolType != 1 ? maxSmsLength : maxCimdSmsLength;
		// Splitting only happens when enabled, when the PDU is actually sent, and when the message
		// exceeds the limit; otherwise the message goes out whole.
		if (splitLargeMessages && sendSubmitPdu && message.length > maxLength) {
			// The finally block restores this value because the UDH method below changes it for
			// the duration of the split.
			int savedGsmFeatures = gsmSpecificFeatures;
			try {
				// GSM features 1 sets bit 6 of esm_class through buildEsmClass, marking each
				// segment as starting with a UDH.
				if (protocolType == 0 && splitMessageMethod == 0)
					setGsmSpecificFeatures(1);
				// All segments of this message share this reference.
				byte segmentNumber = (byte)nextSegmentRef();
				// CIMD always uses an in-band 6-byte UDH; SMPP uses it only for splitMessageMethod
				// 0. Other methods send the segment data bare, and method 1 adds TLVs.
				boolean sendUdh = protocolType == 1 || splitMessageMethod == 0;
				int udhLength = sendUdh ? 6 : 0;
				// Ceiling division over the payload per segment. Example: 300 bytes, limit 140,
				// UDH 6 gives 134 per segment and (300+140-6-1)/134 = 3 segments of 134, 134 and
				// 32 bytes.
				int numberOfSegments = (message.length + maxLength - udhLength - 1) / (maxLength - udhLength);
				// The count must fit the single byte in the UDH and TLV.
				if (numberOfSegments > 255)
					throw new DerException(625, "Message part count cannot be longer than 0x0FF.");
				// Three TLVs: 0x020C with the 2-byte reference, 0x020E with the 1-byte total and
				// 0x020F with the 1-byte part number. parseDeliverSm reads the same tags. The part
				// byte is a placeholder patched per segment.
				if (!sendUdh) {
					PacketBuffer pb = new PacketBuffer();
					pb.append(ByteUtil.intToBytes(0x020C, 2));
					pb.append(ByteUtil.intToBytes(2, 2));
					pb.append(ByteUtil.intToBytes(segmentNumber, 2));
					pb.append(ByteUtil.intToBytes(0x020E, 2));
					pb.append(ByteUtil.intToBytes(1, 2));
					pb.append(ByteUtil.intToBytes(numberOfSegments, 1));
					pb.append(ByteUtil.intToBytes(0x020F, 2));
					pb.append(ByteUtil.intToBytes(1, 2));
					pb.append(ByteUtil.intToBytes(0, 1));
					udhBytes = pb.toByteArray();
				}
				// Each segment array holds the UDH, if any, plus up to maxLength - udhLength
				// bytes; the last segment in the example above gets 32 + 6 = 38 bytes.
				for (int i = 0; i < numberOfSegments; i++) {
					byte[] udh = new byte[Math.min(message.length - (i * (maxLength - udhLength)), maxLength - udhLength)
							+ udhLength];
					// The UDH is length 5, element 0 with length 3, then reference, total and
					// 1-based part number. This is the form parseDeliverSm and sendCimdMessage
					// recognise.
					if (sendUdh) {
						udh[0] = 5;
						udh[1] = 0;
						udh[2] = 3;
						udh[3] = segmentNumber;
						udh[4] = (byte) numberOfSegments;
						udh[5] = (byte) (i + 1);
					} else
						udhBytes[udhBytes.length - 1] = (byte) (i + 1);
					ArrayUtil.copy(message, i * (maxLength - udhLength), udh, udhLength, udh.length - udhLength);
					// translateHex is forced on so the CIMD path detects and separates the UDH
					// just built.
					msgId += sendMessageInternal(udh, binaryMode, true);
					if (i != numberOfSegments - 1)
						msgId += " ";
				}
				// sendSubmitSm sets lastMessageId per segment; this replaces it with the joined
				// list.
				lastMessageId = msgId;
			} finally {
				gsmSpecificFeatures = savedGsmFeatures;
			}
		} else
			msgId = sendMessageInternal(message, binaryMode, translateHex);
		return msgId;
	}

	/**
	 * Produces 1..255 and then 0. When the counter reaches 256 it is set to 0, so the call after
	 * 255 returns 0.
	 */
	private int nextSegmentRef() {
		synchronized (lock) {
			segmentCounter++;
			if (segmentCounter > 255)
				segmentCounter = 0;
			return segmentCounter;
		}
	}

	/**
	 * Sends one message with the current protocol. If not bound, it connects first and disconnects
	 * in finally, even when the send throws. When sendSubmitPdu is false nothing connects, so the
	 * PDU or packet is only built.
	 */
	private String sendMessageInternal(byte[] message, boolean binaryMode, boolean translateHex) throws DerException {
		checkProtocol(-1);
		boolean isTemporaryConnection = !connected;
		try {
			if (isTemporaryConnection && sendSubmitPdu)
				connect(userId, password);
			if (protocolType == 0)
				return sendSubmitSm(message);
			else if (protocolType == 1)
				return sendCimdMessage(message, binaryMode, translateHex);
		} finally {
			if (isTemporaryConnection && sendSubmitPdu)
				disconnect();
		}
		return "";
	}

	/**
	 * Builds submit_sm (4) or submit_multi (33). What it returns depends on the mode: the message
	 * id, the sequence as text in async mode, or the hex PDU when sendSubmitPdu is false.
	 */
	private String sendSubmitSm(byte[] message) throws DerException {
		checkProtocol(0);
		// Limit checked on the raw message, including any UDH added by splitting.
		if (message.length > 0xFE)
			throw new DerException(625, "Message body too long: cannot be longer than 254.");
		pendingPdu = new PduBuffer();
		pendingPdu.writeString(serviceTypeNames[serviceType]);
		pendingPdu.writeNumber(sourceTon);
		pendingPdu.writeNumber(sourceNpi);
		pendingPdu.writeString(getSourceAddress());
		// Message recipients
		int responseId = 0;
		// Exactly one recipient of type 0 uses submit_sm with the shared destination TON and NPI.
		// Any other set, including an empty one, uses submit_multi with a count byte first.
		if (recipients.size() == 1 && getRecipient(0).getType() == 0) {
			responseId = 4;
			pendingPdu.writeNumber(destTon);
			pendingPdu.writeNumber(destNpi);
			pendingPdu.writeString(getRecipient(0).getAddress());
		} else {
			responseId = 33;
			pendingPdu.writeNumber(recipients.size());
			for (int i = 0; i < recipients.size(); i++) {
				// Type 0 entries are written with dest flag 1, TON, NPI and address; other types
				// are written with flag 2 and the address only.
				if (getRecipient(i).getType() == 0) {
					pendingPdu.writeNumber(1);
					pendingPdu.writeNumber(destTon);
					pendingPdu.writeNumber(destNpi);
					pendingPdu.writeString(getRecipient(i).getAddress());
				} else {
					pendingPdu.writeNumber(2);
					pendingPdu.writeString(getRecipient(i).getAddress());
				}
			}
		}
		// The fields after the destinations follow a fixed order: esm_class, protocol id,
		// priority, schedule, validity, registered delivery, replace flag, data coding, default
		// message id and the message.
		pendingPdu.writeNumber(buildEsmClass());
		pendingPdu.writeNumber(getProtocolId());
		pendingPdu.writeNumber(messagePriority);
		pendingPdu.writeString(scheduleDeliveryTime);
		pendingPdu.writeString(validityPeriod);
		pendingPdu.writeByte(buildRegisteredDelivery());
		pendingPdu.writeBoolean(false); // replace if present
		pendingPdu.writeNumber(dataCoding);
		pendingPdu.writeNumber(0); // default msg id
		pendingPdu.writeMessage(message); // message
		// The segment TLVs are appended only for splitMessageMethod 1, after the message body.
		if (splitMessageMethod == 1 && udhBytes != null && udhBytes.length > 0)
			pendingPdu.writeRaw(udhBytes);
		// CustomTLV holds hex text; its decoded bytes are appended raw after all other fields.
		if (customTlv.length() > 0)
			pendingPdu.writeRaw(ByteUtil.stringToBytes(ByteUtil.decodeString(8, customTlv)));
		if (!sendSubmitPdu) {
			// Return the PDU as hex without sending it
			byte[] fullPdu = pendingPdu.toByteArray();
			// The header is filled by hand here because sendPacket is bypassed. Length, command id
			// and sequence are set; the sequence number is consumed even though nothing is sent.
			ByteUtil.putInt(fullPdu.length, fullPdu, 0, 4);
			ByteUtil.putInt(responseId, fullPdu, 4, 4);
			ByteUtil.putInt(sequenceNumber++, fullPdu, 12, 4);
			return ByteUtil.bytesToString(ByteUtil.encode(8, fullPdu));
		} else if (!synchronousMode) {
			// The sequence is captured before sendWithSequence advances it, so the caller can
			// match the later reply.
			int submitSequence = sequenceNumber;
			sendWithSequence(responseId, 0, pendingPdu);
			return "" + submitSequence;
		}
		PduBuffer response = sendAndWait(responseId, pendingPdu);
		// An empty response means the reply buffer held no PDU, which is treated as the server
		// closing the connection.
		if (response.size() == 0)
			throw new DerException(622, "Server disconnected before responding.");
		// The first field of the reply body is the message id, saved for getLastMessageId.
		lastMessageId = response.readString();
		if (responseId == 33) {
			// The submit_multi reply lists failed destinations as TON, NPI, address and a 4-byte
			// status. Each one triggers onFailure without aborting the call.
			byte failedCount = response.readByte();
			for (int i = 0; i < failedCount; i++) {
				// skip address TON and NPI
				response.readByte();
				response.readByte();
				String addr = response.readString();
				int status = response.readInt();
				onFailure(620, "Message submission failed for \"" + addr + "\": " + describeStatus(status) + ".");
			}
		}
		return lastMessageId;
	}

	/**
	 * The whole call holds lock. When not bound it connects first and disconnects afterwards in
	 * finally. CIMD sends the data through sendWithDefaultCoding.
	 */
	public String submitData(byte[] data) throws DerException {
		checkProtocol(-1);
		synchronized (lock) {
			boolean isTemporaryConnection = false;
			try {
				isTemporaryConnection = !connected;
				if (isTemporaryConnection)
					connect(userId, password);
				if (protocolType == 0)
					return sendDataSm(data);
				else if (protocolType == 1)
					return sendWithDefaultCoding(data);
			} finally {
				if (isTemporaryConnection)
					disconnect();
			}
			return "";
		}
	}

	/**
	 * The 65535 limit matches a two-byte TLV length. The payload goes in TLV 1060 (0x0424), which
	 * parseDeliverSm reads as the message payload. Command 259 is Data SM in commandName.
	 */
	private String sendDataSm(byte[] data) throws DerException {
		if (data.length > 0xFFFF)
			throw new DerException(625, "Data body too long: cannot be longer than 65535.");
		synchronized (lock) {
			pendingPdu = new PduBuffer();
			pendingPdu.writeString(serviceTypeNames[serviceType]);
			pendingPdu.writeNumber(sourceTon);
			pendingPdu.writeNumber(sourceNpi);
			pendingPdu.writeString(getSourceAddress());
			pendingPdu.writeNumber(destTon);
			pendingPdu.writeNumber(destNpi);
			// Only the first recipient is used; with none, getRecipient throws 202.
			pendingPdu.writeString(getRecipient(0).getAddress());
			pendingPdu.writeNumber(buildEsmClass());
			pendingPdu.writeByte(buildRegisteredDelivery());
			pendingPdu.writeNumber(2);
			if (customTlv.length() > 0)
				pendingPdu.writeRaw(ByteUtil.stringToBytes(ByteUtil.decodeString(8, customTlv)));
			// Message data
			pendingPdu.writeTlv(1060, data);
			// The first string of the reply body is taken as the message id.
			lastMessageId = sendAndWait(259, pendingPdu).readString();
			return lastMessageId;
		}
	}

	public void queryMessage(String messageId) throws DerException {
		checkProtocol(-1);
		synchronized (lock) {
			String message = "";
			int messageState = 0;
			int errorCode = 0;
			// SMPP sends query_sm (3) and reads the id, a second string, the state byte and the
			// error byte from the reply. Results go to notifyMessageStatus rather than being
			// returned.
			if (protocolType == 0) {
				pendingPdu = new PduBuffer();
				pendingPdu.writeString(messageId);
				pendingPdu.writeNumber(sourceTon);
				pendingPdu.writeNumber(sourceNpi);
				pendingPdu.writeString(getSourceAddress());
				// Send query message
				PduBuffer response = sendAndWait(3, pendingPdu);
				messageId = response.readString();
				message = response.readString();
				messageState = response.readByte();
				errorCode = response.readByte();
			} else if (protocolType == 1) {
				// CIMD ids have the form address:timestamp produced by sendCimdMessage. A missing
				// colon, or a colon at position 0, is rejected.
				if (messageId == null || messageId.indexOf(":") <= 0)
					throw new DerException(628,
							"Invalid CIMD2 message id. Format is <Destination address>:<Service centre time stamp>.");
				CimdPacket request = new CimdPacket(4, nextCimdSeq());
				// Splits at the first colon: "12345:67890" sends 12345 as parameter 21 and 67890
				// as parameter 60.
				int offset = messageId.indexOf(":");
				request.addParam(21, messageId.substring(0, offset));
				request.addParam(60, messageId.substring(offset + 1));
				CimdPacket response = exchangeCimd(request, false);
				checkResponse(response, true);
				while (response.hasNextParam()) {
					int paramName = response.nextParamName();
					if (paramName == 61)
						messageState = response.intValue();
					else if (paramName == 62)
						errorCode = response.intValue();
					else if (paramName == 63)
						message = response.stringValue();
					else
						response.skipValue();
				}
			}
			// Both protocols report through the listener; the values stay 0 and "" for anything
			// the reply omits.
			notifyMessageStatus(messageId, messageState, errorCode, message);
		}
	}

	/**
	 * SMPP sends Cancel SM (8) with the first recipient as destination, so it needs at least one
	 * recipient. CIMD hands the id to sendCimdQuery.
	 */
	public void cancelMessage(String messageId) throws DerException {
		checkProtocol(-1);
		synchronized (lock) {
			if (protocolType == 0) {
				pendingPdu = new PduBuffer();
				pendingPdu.writeString(serviceTypeNames[serviceType]);
				pendingPdu.writeString(messageId);
				pendingPdu.writeNumber(sourceTon);
				pendingPdu.writeNumber(sourceNpi);
				pendingPdu.writeString(getSourceAddress());
				pendingPdu.writeNumber(destTon);
				pendingPdu.writeNumber(destNpi);
				pendingPdu.writeString(getRecipient(0).getAddress());
				sendAndWait(8, pendingPdu);
			} else if (protocolType == 1)
				sendCimdQuery(messageId);
		}
	}

	/**
	 * SMPP only: sends Replace SM (7) with empty schedule and validity strings and the current
	 * registered-delivery bits. The 255 check counts characters of the string.
	 */
	public void replaceMessage(String messageId, String message) throws DerException {
		checkProtocol(0);
		if (message.length() > 0xFF)
			throw new DerException(625, "Message body too long: cannot be longer than 255.");
		synchronized (lock) {
			pendingPdu = new PduBuffer();
			pendingPdu.writeString(messageId);
			pendingPdu.writeNumber(sourceTon);
			pendingPdu.writeNumber(sourceNpi);
			pendingPdu.writeString(getSourceAddress());
			pendingPdu.writeString("");
			pendingPdu.writeString("");
			pendingPdu.writeByte(buildRegisteredDelivery());
			pendingPdu.writeBoolean(false);
			pendingPdu.writeMessage(ByteUtil.stringToBytes(message));
			sendAndWait(7, pendingPdu);
		}
	}

	/**
	 * Defaults: timeout 10, empty host, port 2775 and no queued CIMD packets.
	 */
	private void initialize() throws DerException {
		// Set parameter defaults
		setInputBuffer(EMPTY_BYTES);
		setTimeout(10);
		setHost("");
		setPort(2775);
		pendingCimdPackets.clear();
	}

	/**
	 * Receives raw socket bytes, which may hold part of a PDU, one PDU or several. State carries
	 * across calls in packetBuffer for CIMD, and in headerBuffer, readBuffer, headerOffset and
	 * readState for SMPP.
	 */
	@Override
	public void processInput(byte[] data, boolean retainBuffer) {
		int dataOffset = 0;
		int dataLength = data.length;
		// CIMD framing is byte-driven: 0x03 closes a packet, and 0x02 marks the start of one after
		// any stray text.
		if (protocolType == 1 && dataLength > 0) {
			// Process CIMD packets byte by byte
			for (int i = 0; i < dataLength; i++) {
				packetBuffer.append(data[i]);
				if (data[i] == 0x03) {
					CimdPacket packet = new CimdPacket(packetBuffer.toByteArray());
					notifyPdu(1, packetBuffer.toByteArray(), packetBuffer.length(), packet.getOperation(),
							packet.getOperationName(), packet.getErrorText(), packet.getSequence());
					packetBuffer.clear();
					// Operations dispatchCimd does not handle, replies among them, are queued for
					// readCimd.
					if (!dispatchCimd(packet))
						pendingCimdPackets.addElement(packet);
				} else if (data[i] == 0x02)
					// Start of a packet: report any data received before it
					flushOtherData();
			}
		} else {
			// Loops until every byte is consumed, so one chunk holding several PDUs completes each
			// in turn.
			while (dataLength > 0) {
				if (readState == 0 && dataLength > 0) {
					// Copies only enough bytes to finish the 16-byte header; the rest of the chunk
					// stays for the body step.
					int bytesCopied = Math.min(headerBuffer.length - headerOffset, dataLength);
					System.arraycopy(data, dataOffset, headerBuffer, headerOffset, bytesCopied);
					headerOffset += bytesCopied;
					dataOffset += bytesCopied;
					dataLength -= bytesCopied;
					if (headerOffset == headerBuffer.length) {
						int pduLength = ByteUtil.getInt(headerBuffer, 0, 4);
						// A length below 16 cannot hold a header. Reading restarts at a new header
						// and the rest of this chunk is dropped, since the method returns.
						if (pduLength < headerBuffer.length) {
							headerOffset = 0;
							reportError(new DerException(620, "SMPP protocol error: " + describeStatus(2) + "."));
							return;
						}
						// Example: a length field of 42 allocates 42 bytes, copies the 16 header
						// bytes and waits for 26 more, possibly across later calls.
						readBuffer = new byte[pduLength];
						System.arraycopy(headerBuffer, 0, readBuffer, 0, headerOffset);
						readState = 1;
					}
				}
				if (readState == 1 && dataLength > 0) {
					// headerOffset now counts bytes already in readBuffer, header included.
					int bytesCopied = Math.min(readBuffer.length - headerOffset, dataLength);
					System.arraycopy(data, dataOffset, readBuffer, headerOffset, bytesCopied);
					headerOffset += bytesCopied;
					dataOffset += bytesCopied;
					dataLength -= bytesCopied;
				}
				// A header-only PDU of length 16, such as enquire_link, completes here without any
				// body bytes.
				if (headerOffset == readBuffer.length)
					readState = 2;
				if (readState == 2) {
					int packetLength = ByteUtil.getInt(readBuffer, 0, 4);
					receivedCommandId = ByteUtil.getInt(readBuffer, 4, 4);
					receivedCommandStatus = ByteUtil.getInt(readBuffer, 8, 4);
					int packetSequence = ByteUtil.getInt(readBuffer, 12, 4);
					String command = commandName(receivedCommandId);
					String cmdStatus = describeStatus(receivedCommandStatus);
					notifyPdu(1, readBuffer, packetLength, receivedCommandId, command, cmdStatus, packetSequence);
					try {
						// A nonzero status is only passed to reportError; it does not set
						// receivedSequence.
						if (receivedCommandStatus != 0) {
							String message = "SMPP protocol error: " + describeStatus(receivedCommandStatus) + ".";
							reportError(new DerException(620, message));
						} else if (waitingForResponse && receivedCommandId == expectedResponseId
								&& packetSequence == sequenceNumber - 1) {
							// Accepted as the awaited reply only if a caller is waiting, the id
							// has the expected response bit and the sequence equals the last one
							// issued.
							receivedSequence = packetSequence;
							responseBytes = ByteUtil.copyOf(readBuffer);
							ArrayUtil.wakeAll(lock);
						} else if (receivedCommandId == 5) {
							// parseDeliverSm overwrites the esm-class fields through
							// parseEsmClass, so the outgoing settings are saved and restored in
							// finally.
							int savedEsmClass = buildEsmClass();
							try {
								// Returns 0xFE when pendingError is set, or whatever the listener
								// left in the result array.
								int receivedMessageState = parseDeliverSm(readBuffer);
								pendingPdu = new PduBuffer();
								pendingPdu.writeNumber(0);
								// The reply id -2147483643 is 0x80000005 (5 with the high bit),
								// sent with the deliver_sm's own sequence and an empty message id.
								// A MessageInError set by the application wins over the parse
								// result, and it is reset to 0 after one use.
								if (messageInError == 0 && receivedMessageState == 0)
									sendPacket(-2147483643, packetSequence, 0, pendingPdu);
								else {
									int errorCode = messageInError;
									messageInError = 0;
									if (errorCode == 0)
										errorCode = receivedMessageState;
									sendPacket(-2147483643, packetSequence, errorCode, pendingPdu);
								}
								reportError(null);
							} finally {
								parseEsmClass(savedEsmClass);
							}
						} else if (receivedCommandId == 21)
							sendPacket(-2147483627, packetSequence, 0, null);
						else {
							// Reached for any other error-free PDU that matched no branch above
							// (an enquire_link, id 21, gets its 0x80000015 reply first). The
							// fallback records its sequence and bytes as a possible reply.
							receivedSequence = packetSequence;
							responseBytes = ByteUtil.copyOf(readBuffer);
						}
					} catch (DerException derr) {
						reportError(derr);
					}
					// Resets for the next PDU, which may start later in the same chunk.
					readState = 0;
					headerOffset = 0;
				}
			}
		}
	}

	/**
	 * Reads the deliver_sm fields in order into the MessageIn fields. It extracts segment
	 * information from a leading UDH or from TLVs, notifies the listener and returns the status to
	 * reply with.
	 */
	private int parseDeliverSm(byte[] packet) {
		PduBuffer pdu = new PduBuffer(packet);
		messageInServiceType = pdu.readString();
		messageInSourceTon = pdu.readByte();
		messageInSourceNpi = pdu.readByte();
		messageInSourceAddress = pdu.readString();
		messageInDestTon = pdu.readByte();
		messageInDestNpi = pdu.readByte();
		messageInDestAddress = pdu.readString();
		messageInEsmClass = pdu.readByte();
		messageInProtId = pdu.readByte();
		messageInPriority = pdu.readByte();
		messageInScheduledDelivery = pdu.readString();
		messageInValidityPeriod = pdu.readString();
		messageInRegisteredDelivery = pdu.readByte();
		messageInReplaceIfPresent = pdu.readBoolean();
		messageInDataCoding = pdu.readByte();
		messageInSmDefaultMsgId = pdu.readByte();
		// Sets gsmSpecificFeatures and the other esm fields from the incoming PDU, so the check
		// below reflects this message, not the outgoing settings.
		parseEsmClass(messageInEsmClass);
		byte messagePartNumber = 0;
		byte numberOfParts = 0;
		short referenceNumber = 0;
		if (gsmSpecificFeatures == 1) {
			byte[] udh = pdu.readMessageBytes();
			// Only the 5,0,3 UDH form is recognised: bytes 3, 4 and 5 give reference, total and
			// part, and the text starts at byte 6. Any other UDH leaves messageInMessage as it
			// was.
			if (udh != null && udh.length >= 6 && udh[0] == 5 && udh[1] == 0 && udh[2] == 3) {
				referenceNumber = udh[3];
				numberOfParts = udh[4];
				messagePartNumber = udh[5];
				messageInMessage = ByteUtil.rangeToString(udh, 6, udh.length - 6);
			}
		} else
			messageInMessage = pdu.readMessage();
		// The optional TLVs follow; each has a 2-byte tag and a 2-byte length, and unknown tags
		// are skipped by their length.
		while (pdu.hasMore()) {
			short tag = pdu.readShort();
			short length = pdu.readShort();
			// The payload TLV is only used when the short message field gave no text.
			if (messageInMessage.length() == 0 && tag == 0x0424) {
				// Message payload
				messageInMessage = ByteUtil.bytesToString(pdu.readBytes(length));
			} else if (tag == 0x001E)
				messageInReceiptedMessageId = ByteUtil.bytesToString(pdu.readBytes(length));
			else if (tag == 0x020C)
				referenceNumber = pdu.readShort();
			else if (tag == 0x020F)
				messagePartNumber = pdu.readByte();
			else if (tag == 0x020E)
				numberOfParts = pdu.readByte();
			else
				pdu.skip(length);
		}
		// A one-element array lets the listener return a status through onMessageIn. It starts as
		// 0xFE if an error is pending, otherwise 0.
		int[] error = { 0 };
		if (pendingError != null)
			error[0] = 0xFE;
		notifyDeliverSm(messageInSourceAddress, messageInScheduledDelivery, messageInValidityPeriod, messageInMessage,
				messagePartNumber, numberOfParts, referenceNumber, messageInDestAddress, error);
		return error[0];
	}

	@Override
	public void onConnectionInfo(String source, int code, String description, String details) {
		if (listener != null)
			listener.onConnectionInfo(source, code, description);
	}

	@Override
	public void onStatus(int code, String description) {
		// Status messages are suppressed until the session is bound or logged in.
		if (listener != null && connected)
			listener.onStatus(code, description);
	}

	@Override
	public void onDisconnect(int code, String description) {
		// Cleared before the listener runs, so the listener already sees the session as not bound.
		connected = false;
		if (listener != null)
			listener.onDisconnect(code, description);
	}

	@Override
	public void onReady() {
		if (listener != null)
			listener.onReady();
	}

	@Override
	public void onFailure(int errorCode, String errorDescription) {
		if (listener != null)
			listener.onFailure(errorCode, errorDescription);
	}

	public void notifyPdu(int direction, byte[] data, int length, int id, String description, String info,
			int sequence) {
		if (listener != null)
			listener.onPdu(direction, data, length, id, description, info, sequence);
	}

	public void notifyDeliverSm(String sourceAddress, String scheduledDelivery, String validityPeriod, String message,
			int messagePartNumber, int numberOfParts, int referenceNumber, String destAddress, int[] result) {
		if (listener != null)
			listener.onMessageIn(sourceAddress, scheduledDelivery, validityPeriod, message, messagePartNumber,
					numberOfParts, referenceNumber, destAddress, result);
	}

	public void notifyMessageStatus(String messageId, int messageState, int errorCode, String status) {
		if (listener != null)
			listener.onMessageStatus(messageId, messageState, errorCode, status);
	}

	////////////////////////////////////////////
	// Following methods are CIMD2 presentations
	////////////////////////////////////////////
	private void sendCimdLogin() {
		// Logs in with operation 1, sending userId, password and subAddr as parameters 10, 11 and
		// 12. Any error reply raises 620.
		checkProtocol(1);
		// Wait until the banner text has been received
		if (waitForBanner != null && waitForBanner.length() > 0)
			while (packetBuffer.indexOf(ByteUtil.toByteArray(waitForBanner)) < 0)
				pollInput();
		// Packets queued before login are discarded so the login reply is read fresh.
		pendingCimdPackets.clear();
		CimdPacket loginPacket = new CimdPacket(1, nextCimdSeq());
		loginPacket.addParam(10, userId);
		loginPacket.addParam(11, password);
		loginPacket.addParam(12, subAddr);

		checkResponse(exchangeCimd(loginPacket, false), true);
	}

	/**
	 * Calls endRequest first, then raises 620 for a missing reply. When readAll is set it also
	 * raises 620 for a reply carrying an error; sendCimdMessage passes false and scans the
	 * parameters itself.
	 */
	private void checkResponse(CimdPacket response, boolean readAll) throws DerException {
		endRequest();
		if (response == null)
			throw new DerException(620, "No response from server.");
		else if (readAll && response.hasError())
			throw new DerException(620, response.getErrorCode() + ": " + response.getErrorText());
	}

	private void sendCimdLogout() {
		checkProtocol(1);

		// The server may close the connection before answering
		CimdPacket response = requestCimd(2, true);
		// A null reply means the server closed the socket during the lenient read, which counts as
		// a finished logout.
		if (response != null)
			checkResponse(response, true);
	}

	/**
	 * Sends operation 40 and waits; incoming 40 packets are answered by dispatchCimd instead.
	 */
	private void sendCimdEnquire() {
		checkProtocol(1);
		CimdPacket response = requestCimd(40, false);
		checkResponse(response, true);
	}

	/**
	 * Builds a CIMD submit (operation 3). Depending on mode it returns the hex packet, the
	 * sequence as text, or the ids as space-separated address:timestamp pairs, the format
	 * queryMessage and cancelMessage accept.
	 */
	private String sendCimdMessage(byte[] message, boolean binaryMode, boolean translateHex) throws DerException {
		checkProtocol(1);
		CimdPacket submitPacket = new CimdPacket(3, nextCimdSeq());
		// The source goes in parameter 23 only when non-empty.
		if (getSourceAddress() != null && getSourceAddress().length() > 0)
			submitPacket.addParam(23, getSourceAddress());
		// Only recipients of type 0 become destination parameters; other types are left out.
		for (int i = 0; i < recipients.size(); i++) {
			if (getRecipient(i).getType() == 0)
				submitPacket.addParam(21, getRecipient(i).getAddress());
		}
		submitPacket.addParam(52, getProtocolId());
		addMessageClass(submitPacket);
		addScheduleTime(submitPacket);
		addValidityTime(submitPacket);
		submitPacket.addParam(56, statusReportRequest);
		boolean sendingUdh = false;
		// message[0] is read as a UDH length; detection only runs when the message is longer than
		// that length and the length is positive.
		if (translateHex && message.length > message[0] && message[0] > 0) {
			// Walk the information elements to check that they fill the UDH length exactly
			int udhEnd;
			// Walks the information elements, each an id, a length byte and data. For 05 00 03 r t
			// p: udhEnd goes 1 to 6, the decrement gives 5, which equals message[0], so the UDH is
			// accepted.
			for (udhEnd = 1; udhEnd < message[0]; udhEnd++, udhEnd += message[udhEnd] + 1) {
			}
			// At least two header bytes are required, and the elements must end exactly at the
			// declared length.
			sendingUdh = --udhEnd >= 2 && udhEnd == message[0];
		}
		byte[] messageBody;
		// The UDH, including its length byte, is split from the body. It is sent hex-encoded as
		// parameter 32, and the body goes out separately.
		if (sendingUdh && message.length > message[0]) {
			// Extract the UDH
			byte[] udh = new byte[message[0] + 1];
			ArrayUtil.copy(message, 0, udh, 0, udh.length);
			messageBody = new byte[message.length - udh.length];
			ArrayUtil.copy(message, udh.length, messageBody, 0, messageBody.length);

			// Send the headers that we find..
			submitPacket.addParam(32, ByteUtil.encode(8, udh));
			// Looks for element 0, the 3-byte concatenation element. Parameter 44 becomes 1 when
			// its part number equals its total, meaning the last segment.
			for (int i = 1; i < udh.length; i += udh[i + 1] + 1, i++) {
				if (udh[i] == 0) {
					submitPacket.addParam(44, udh[i + 3] == udh[i + 4] ? 1 : 0);
					break;
				}
			}
		} else
			messageBody = message;
		// Any nonzero data coding is sent as parameter 30 and forces binary mode.
		if (dataCoding != 0) {
			submitPacket.addParam(30, dataCoding);
			binaryMode = true;
		}
		// Binary bodies go hex-encoded as parameter 34; text bodies go as raw bytes in parameter
		// 33.
		if (binaryMode)
			submitPacket.addParam(34, ByteUtil.encode(8, messageBody));
		else
			submitPacket.addParam(33, messageBody);
		// CustomTLV text is hex-decoded and appended raw to the packet.
		if (customTlv.length() > 0)
			submitPacket.appendRaw(ByteUtil.stringToBytes(ByteUtil.decodeString(8, customTlv)));
		if (!sendSubmitPdu) {
			// Return the packet as hex without sending it
			return ByteUtil.bytesToString(ByteUtil.encode(8, submitPacket.toByteArray()));
		} else if (!synchronousMode) {
			// Async mode returns the CIMD sequence so the caller can match the later reply.
			int returnValue = submitPacket.getSequence();
			writeCimd(submitPacket);
			return "" + returnValue;
		} else {
			CimdPacket response = exchangeCimd(submitPacket, false);

			// The reply's own error is not checked here because per-address failures are reported
			// individually below.
			checkResponse(response, false);

			// Try to collect all the messages that were sent
			lastMessageId = "";
			while (response.hasNextParam()) {
				int paramName = response.nextParamName();
				// Each destination parameter 21 is followed by 900, a failure reported through
				// onFailure, or by 60, its timestamp, which forms an address:timestamp id.
				if (paramName == 21) {
					String addr = response.stringValue();
					paramName = response.nextParamName();
					if (paramName == 900) {
						onFailure(620, "Message submission failed for \"" + addr + "\": "
								+ CimdPacket.describeError(response.intValue()) + ".");
					} else if (paramName == 60)
						lastMessageId += addr + ":" + response.stringValue() + " ";
					else
						response.skipValue();
				} else if (paramName == 900)
					throw new DerException(620, response.getErrorCode() + ": " + response.getErrorText());
				else
					response.skipValue();
			}
			// Removes the trailing space added after the last id.
			if (lastMessageId.length() > 0)
				lastMessageId = lastMessageId.trim();

			return lastMessageId;
		}
	}

	/**
	 * Values of up to three characters use parameter 53; longer values use 54.
	 */
	private void addScheduleTime(CimdPacket submitPacket) {
		if (getScheduleDeliveryTime() != null && getScheduleDeliveryTime().length() > 0) {
			if (getScheduleDeliveryTime().length() <= 3)
				submitPacket.addParam(53, getScheduleDeliveryTime());
			else
				submitPacket.addParam(54, getScheduleDeliveryTime());
		}
	}

	/**
	 * Same length rule as the schedule: up to three characters use parameter 50, longer values 51.
	 */
	private void addValidityTime(CimdPacket submitPacket) {
		if (getValidityPeriod() != null && getValidityPeriod().length() > 0) {
			if (getValidityPeriod().length() <= 3)
				submitPacket.addParam(50, getValidityPeriod());
			else
				submitPacket.addParam(51, getValidityPeriod());
		}
	}

	/**
	 * Mode 0 sends class 9, mode 2 sends 3 and mode 3 sends 1; mode 1 adds no class parameter.
	 */
	private void addMessageClass(CimdPacket submitPacket) {
		switch (getMessageMode()) {
		case 0:
			submitPacket.addParam(67, 9);
			break;
		case 2:
			submitPacket.addParam(67, 3);
			break;
		case 3:
			submitPacket.addParam(67, 1);
			break;
		}
	}

	/**
	 * The finally block restores the caller's coding and sync mode even when the send fails.
	 */
	private String sendWithDefaultCoding(byte[] data) throws DerException {
		int origDataCoding = dataCoding;
		boolean origSync = synchronousMode;
		try {
			// Nonzero coding makes sendCimdMessage send the data in binary form with parameter 30
			// set to 245, and the exchange always waits for the reply.
			dataCoding = 245;
			synchronousMode = true;
			return sendMessageInternal(data, true, true);
		} finally {
			dataCoding = origDataCoding;
			synchronousMode = origSync;
		}
	}

	/**
	 * Operation 6: an address:timestamp id sends 59=2 with both parts, a plain id sends 59=0 with
	 * it as destination, and a null or empty id sends 59=1 alone.
	 */
	private void sendCimdQuery(String messageId) throws DerException {
		CimdPacket query = new CimdPacket(6, nextCimdSeq());
		if (messageId != null && messageId.length() > 0) {
			if (messageId.indexOf(":") > 0) {
				query.addParam(59, 2);
				int offset = messageId.indexOf(":");
				query.addParam(21, messageId.substring(0, offset)); // destination
				query.addParam(60, messageId.substring(offset + 1)); // timestamp
			} else {
				query.addParam(59, 0);
				query.addParam(21, messageId); // destination
			}
		} else
			query.addParam(59, 1);
		CimdPacket response = exchangeCimd(query, false);
		checkResponse(response, true);
	}

	/**
	 * Sends operation lCommandId with the body set verbatim. Operation 2, the same one
	 * sendCimdLogout uses, is read leniently so a closed socket yields empty bytes.
	 */
	private byte[] sendCimdRaw(int lCommandId, byte[] lPacketBody) throws DerException {
		CimdPacket packet = new CimdPacket(lCommandId, nextCimdSeq());
		if (lPacketBody != null)
			packet.setBody(lPacketBody);
		if (synchronousMode) {
			CimdPacket response = exchangeCimd(packet, lCommandId == 2);
			if (response != null)
				return response.toByteArray();
		} else
			writeCimd(packet);
		return EMPTY_BYTES;
	}

	/**
	 * Sends a parameterless packet of the given operation and returns the reply, or null after a
	 * lenient read.
	 */
	private CimdPacket requestCimd(int packetId, boolean lenientRead) throws DerException {
		return exchangeCimd(new CimdPacket(packetId, nextCimdSeq()), lenientRead);
	}

	/**
	 * Sends the packet and reads until the packet's reply arrives. Other packets read meanwhile go
	 * to dispatchCimd, and any it does not handle are dropped here. A 98 or 99 packet clears
	 * waitingForResponse, so the loop ends and that packet is returned.
	 */
	private CimdPacket exchangeCimd(CimdPacket packet, boolean lenientRead) throws DerException {
		waitingForResponse = true;
		CimdPacket response = null;
		// Input is reset before writing, so the reply can only come from after this send.
		resetInput();
		writeCimd(packet);
		synchronized (lock) {
			try {
				while (waitingForResponse) {
					response = readCimd(lenientRead);
					if (response != null) {
						if (packet.isResponse(response))
							break;
						dispatchCimd(response);
					}
				}
			} finally {
				// Always clears the wait flag and wakes threads on lock, even when readCimd
				// throws.
				waitingForResponse = false;
				ArrayUtil.wakeAll(lock);
			}
		}
		return response;
	}

	/**
	 * prepare runs before the bytes are taken, so the sent bytes and the reported PDU are the
	 * same.
	 */
	private void writeCimd(CimdPacket packet) {
		packet.prepare();
		byte[] bytes = packet.toByteArray();
		// Stray incoming text is reported before the outgoing packet so the PDU log keeps its
		// order.
		flushOtherData();
		notifyPdu(0, bytes, bytes.length, packet.getOperation(), packet.getOperationName(), packet.getErrorText(),
				packet.getSequence());
		sendAllInChunks(bytes, 2);
	}

	/**
	 * When the buffer holds more than one byte and does not start with 0x02, the bytes before the
	 * first 0x02 (or all of them) are reported as Other Data with id -1. They are then removed;
	 * for example, "ab" followed by 0x02 reports two bytes.
	 */
	private void flushOtherData() {
		if (packetBuffer.length() > 1 && packetBuffer.byteAt(0) != 0x02) {
			int i = 0;
			while (i < packetBuffer.length() && packetBuffer.byteAt(i) != 0x02)
				i++;
			notifyPdu(1, packetBuffer.copyRange(0, i), i, -1, "Other Data", "", -1);
			packetBuffer.removeRange(0, i);
		}
	}

	private CimdPacket readCimd(boolean lenientRead) {
		synchronized (lock) {
			do {
				// Queued packets are returned first, oldest first; the queue is checked at least
				// once even when the socket is already closed.
				if (pendingCimdPackets.size() != 0) {
					try {
						return (CimdPacket) pendingCimdPackets.elementAt(0);
					} finally {
						pendingCimdPackets.removeElementAt(0);
					}
				}
				pollInput();
			} while (isConnected());
			// After disconnection a lenient read ends the wait and returns null; otherwise 622 is
			// raised.
			if (lenientRead) {
				waitingForResponse = false;
				return null;
			} else
				throw new DerException(622, "Server disconnected before responding.");
		}
	}

	/**
	 * Handles server-initiated operations and returns true; it returns false for anything else, so
	 * processInput can queue it.
	 */
	private boolean dispatchCimd(CimdPacket receivedPacket) {
		switch (receivedPacket.getOperation()) {
		case 20: { // Incoming message
			byte messagePartNumber = 0;
			byte numberOfParts = 0;
			byte referenceNumber = 0;
			// Reset per message so a packet without parameter 30 is not decoded with the previous
			// coding.
			messageInDataCoding = 0;
			byte[] binaryMessage = null;
			while (receivedPacket.hasNextParam()) {
				int paramName = receivedPacket.nextParamName();
				if (paramName == 21)
					messageInDestAddress = receivedPacket.stringValue();
				else if (paramName == 23)
					messageInSourceAddress = receivedPacket.stringValue();
				else if (paramName == 60)
					messageInTimestamp = receivedPacket.stringValue();
				else if (paramName == 32) {
					byte[] udh = receivedPacket.bytesValue();
					// Reads the concatenation values from the UDH tail: a 3 four bytes from the
					// end, then reference, total and part number.
					if (udh != null && udh.length >= 6 && udh[udh.length - 4] == 3) {
						referenceNumber = udh[udh.length - 3];
						numberOfParts = udh[udh.length - 2];
						messagePartNumber = udh[udh.length - 1];
					}
				} else if (paramName == 33)
					messageInMessage = receivedPacket.stringValue();
				else if (paramName == 34)
					binaryMessage = receivedPacket.bytesValue();
				else if (paramName == 52)
					messageInProtId = (byte) receivedPacket.intValue();
				else if (paramName == 30)
					messageInDataCoding = (byte) receivedPacket.intValue();
				else
					receivedPacket.skipValue();
			}
			// Binary content with coding 8 is decoded as UTF-16; any other coding is converted
			// byte by byte.
			if (binaryMessage != null) {
				if (messageInDataCoding == 8)
					messageInMessage = ByteUtil.decodeCharset(binaryMessage, "UTF-16");
				else
					messageInMessage = ByteUtil.bytesToString(binaryMessage);
			}
			int[] error = { 0 };
			notifyDeliverSm(messageInSourceAddress, "", "", messageInMessage, messagePartNumber, numberOfParts,
					referenceNumber, messageInDestAddress, error);

			// The reply reuses the packet's sequence. It carries error 900 from MessageInError
			// first, otherwise from the listener's result, and MessageInError is reset after one
			// use.
			CimdPacket response = receivedPacket.createResponse();
			if (messageInError != 0 || error[0] != 0) {
				int errorCode = messageInError;
				messageInError = 0;
				if (errorCode == 0)
					errorCode = error[0];
				response.addParam(900, errorCode);
			}
			writeCimd(response);
			break;
		}
		case 23: { // Message status report
			String stateDescription = "";
			int messageState = 0;
			int errorCode = 0;
			// Builds " destination:timestamp" pieces, so the trimmed id matches the format
			// returned by sendCimdMessage.
			String destinations = "";
			while (receivedPacket.hasNextParam()) {
				int paramName = receivedPacket.nextParamName();
				if (paramName == 21)
					destinations += " " + receivedPacket.stringValue(); // destination
				else if (paramName == 60)
					destinations += ":" + receivedPacket.stringValue(); // timestamp
				else if (paramName == 61)
					messageState = receivedPacket.intValue();
				else if (paramName == 62)
					errorCode = receivedPacket.intValue();
				else if (paramName == 63)
					stateDescription = receivedPacket.stringValue();
				else
					receivedPacket.skipValue();
			}
			notifyMessageStatus(destinations.trim(), messageState, errorCode, stateDescription);
			CimdPacket ack = receivedPacket.createResponse();
			// The acknowledgement carries any pending MessageInError as parameter 900 and then
			// clears it.
			if (messageInError != 0) {
				ack.addParam(900, messageInError);
				messageInError = 0;
			}
			writeCimd(ack);
			break;
		}
		case 40: // Enquire link
			writeCimd(receivedPacket.createResponse());
			break;
		// Operations 98 and 99 end any wait and hand an error to reportError.
		case 98:
			waitingForResponse = false;
			reportError(new DerException(620, receivedPacket.getErrorCode() + ": " + receivedPacket.getErrorText()));
			break;
		case 99:
			waitingForResponse = false;
			reportError(new DerException(620, "Nack error: " + receivedPacket.stringValue()));
			break;
		default:
			return false;
		}
		return true;
	}

	private int nextCimdSeq() {
		// Keeps the shared counter in 1..128 and maps n to 2n - 1: 1 gives 1, 2 gives 3, 128 gives
		// 255, and the next call resets to 1 and returns 1.
		if (sequenceNumber > 128 || sequenceNumber < 1)
			sequenceNumber = 1;
		return 2 * sequenceNumber++ - 1;
	}

	/**
	 * Values -1 through 1 pass the range check. requiredProtocol -1 accepts any of them; otherwise
	 * protocolType must equal it or 626 is raised.
	 */
	private void checkProtocol(int requiredProtocol) throws DerException {
		if (protocolType < -1 || protocolType >= 2)
			throw new DerException(626, "Invalid protocol.");
		if (requiredProtocol == -1)
			return;
		if (protocolType != requiredProtocol)
			throw new DerException(626,
					"This feature is not supported for current protocol.");
	}

	private int buildEsmClass() {
		// Example: mode 3, type 1 (0x04), ANSI 0 and GSM 1 give 3 | 4 | 0 | 64 = 71 (0x47).
		return (messageMode | messageTypeMasks[messageType] | (ansiSpecificFeatures << 3) | (gsmSpecificFeatures << 6));
	}

	/**
	 * Reverses buildEsmClass. If no mask matches, as when both 0x04 and 0x20 are set, messageType
	 * keeps its old value.
	 */
	private void parseEsmClass(int esmClass) {
		gsmSpecificFeatures = (esmClass & 0x0C0) >>> 6;
		ansiSpecificFeatures = (esmClass & 0x018) >>> 3;
		int masked = esmClass & 0x024;
		for (int i = 0; i < messageTypeMasks.length; i++) {
			if (masked == messageTypeMasks[i]) {
				messageType = i;
				break;
			}
		}
		messageMode = esmClass & 0x03;
	}

	/**
	 * Example: mcReceipt 1, smeAckReceipt 2 and intermediate notification on give 1 | 8 | 16 = 25.
	 */
	private byte buildRegisteredDelivery() {
		byte registeredDelivery = 0;
		registeredDelivery |= (mcReceipt & 0x03);
		registeredDelivery |= ((smeAckReceipt & 0x03) << 2);
		registeredDelivery |= ((intermediateNotification ? 1 : 0) << 4);
		return registeredDelivery;
	}

	/**
	 * Turns an SMPP command status into text for error messages and PDU notifications; unlisted
	 * codes get the generic text.
	 */
	private String describeStatus(int value) {
		switch (value) {
		case 0:
			return "no error";
		case 1:
			return "message length is invalid";
		case 2:
			return "command length is invalid";
		case 3:
			return "command id is invalid";
		case 4:
			return "invalid bind status";
		case 5:
			return "already bound";
		case 6:
			return "invalid priority value";
		case 7:
			return "invalid registered delivery value";
		case 8:
			return "MC error (system unavailable)";
		case 10:
			return "invalid source address";
		case 11:
			return "invalid destination address";
		case 12:
			return "invalid message id";
		case 13:
			return "bind operation failed";
		case 14:
			return "invalid password";
		case 15:
			return "invalid user id";
		case 17:
			return "cancel operation failed";
		case 19:
			return "replace operation failed";
		case 20:
			return "message queue full";
		case 21:
			return "invalid service type";
		case 51:
			return "invalid number of recipients";
		case 52:
			return "invalid distribution list name";
		case 64:
			return "invalid recipient type";
		case 66:
			return "submit with replace option invalid";
		case 67:
			return "invalid esm class";
		case 68:
			return "cannot submit to distribution list";
		case 69:
			return "submit operation failed";
		case 72:
			return "invalid source TON (Type Of Number)";
		case 73:
			return "invalid source NPI (Numbering Plan Indicator)";
		case 80:
			return "invalid destination TON (Type Of Number)";
		case 81:
			return "invalid destination NPI (Numbering Plan Indicator)";
		case 83:
			return "invalid system type";
		case 84:
			return "invalid replace if present value";
		case 85:
			return "invalid number of messages";
		case 88:
			return "message throttled (exceeded message limit)";
		case 97:
			return "invalid scheduled delivery value";
		case 98:
			return "invalid expiration date";
		case 99:
			return "invalid message id";
		case 100:
			return "receiver temporary application error (retry message)";
		case 101:
			return "receiver permanent application error (do not retry message)";
		case 102:
			return "receiver reject errpr (message rejected)";
		case 103:
			return "query operation failed";
		case 192:
			return "error in TLV options";
		case 193:
			return "TLV not allowed for this PDU";
		case 194:
			return "invalid TLV length";
		case 195:
			return "missing an expected TLV";
		case 196:
			return "invalid TLV value";
		case 254:
			return "delivery failure";
		case 255:
			return "unknown error";
		case 256:
			return "unauthorized use of service type";
		case 257:
			return "operation prohibited due to use";
		case 258:
			return "service type unavailable";
		case 259:
			return "service type denied due to use";
		case 260:
			return "invalid data coding scheme";
		case 261:
			return "invalid source address sub unit";
		case 262:
			return "invalid destination address sub unit";
		case 263:
			return "invalid broadcast frequency interval";
		case 264:
			return "invalid broadcast alias name";
		case 265:
			return "invalid broadcast area format";
		case 266:
			return "invalid number of broadcast areas";
		case 267:
			return "invalid broadcast content type";
		case 268:
			return "invalid broadcast message class";
		case 269:
			return "broadcast operation failed";
		case 270:
			return "query broadcast operation failed";
		case 271:
			return "cancel broadcast operation failed";
		}
		return "no error description available";
	}

	private String commandName(int value) {
		String cmdName = "";
		// Example: 0x80000004 clears the high bit, matches 4 and yields "Submit SM Response".
		boolean isResponse = (value & 0x80000000) == 0x80000000;
		if (isResponse)
			value &= 0x7FFFFFFF;
		switch (value) {
		case 0:
			cmdName = "No Operation";
			break;
		case 1:
			cmdName = "Bind As Receiver";
			break;
		case 2:
			cmdName = "Bind As Transmitter";
			break;
		case 3:
			cmdName = "Query SM";
			break;
		case 4:
			cmdName = "Submit SM";
			break;
		case 5:
			cmdName = "Deliver SM";
			break;
		case 6:
			cmdName = "Unbind";
			break;
		case 7:
			cmdName = "Replace SM";
			break;
		case 8:
			cmdName = "Cancel SM";
			break;
		case 9:
			cmdName = "Bind As Transceiver";
			break;
		case 21:
			cmdName = "Enquire Link";
			break;
		case 33:
			cmdName = "Submit Multi";
			break;
		case 259:
			cmdName = "Data SM";
			break;
		default:
			cmdName = "Unrecognized command";
		}
		if (isResponse)
			cmdName += " Response";
		return cmdName;
	}

}
