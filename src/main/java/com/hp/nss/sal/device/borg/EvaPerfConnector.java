/*
 * Implements EvaPerfAPI by sending request messages over a lazily opened EvaPerfConnection and
 * turning each binary reply into XML text built from XNode elements. Every metric getter follows
 * one path: checkConnection opens or reuses the connection and reads the collector version, an
 * EvaPerfTransaction runs the request for the selected storage system and controller, and the
 * reply bytes are walked with a running offset. Each field is decoded by EvaPerfChunk with one
 * shared byte-order flag. The version fields set by setEvaPerfVersion, or guessed by
 * alternateSetEvaPerfVersion, decide which record layout the parsers expect, so they must be known
 * before decoding. Connection, selected system and version are instance state shared by all
 * getters, which synchronize on this object.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.sal.SalLogAreaEnum;
import com.hp.nss.sal.SalLogCategoryEnum;
import com.hp.nss.sal.SalLoggerFactory;
import com.hp.nss.sal.SalLoggerI;
import com.hp.nss.sal.exception.SalServerException;
import com.hp.nss.storage.ControllerEnum;
import com.hp.nss.storage.EvaPerfAPI;
import com.hp.nss.storage.StorageSystemId;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.util.WWN128;
import com.hp.nss.util.WWN64;
import com.hp.nss.xmlp.XNode;

/**
 * Holds one connection per instance plus the selected storage-system WWN and the collector
 * version. Each XML-returning getter has the same shape: open or reuse the connection, run one
 * transaction, throw SalServerException if the transaction reports failure, then walk the reply
 * with a running byte offset. The offset increments must match the reply layout exactly, because
 * one wrong increment shifts every later field of every later record.
 */
public class EvaPerfConnector implements EvaPerfAPI
{

    /**
     * Captures the CvInstance of the given storage system, which later supplies connections,
     * loggers and storage-system lookups. It also preselects that system's WWN, so metric requests
     * work without a SelectStorageSystem call. No connection is opened here; the first call that
     * runs checkConnection opens it.
     */
    public EvaPerfConnector(BorgStorageSystem bss, boolean dataEncodingIsBE)
    {
        // Fixed for the object's lifetime and handed to every EvaPerfTransaction and every
        // EvaPerfChunk decode, so requests and replies of one connector always use the same byte
        // order.
        myDataEncodingIsBE = dataEncodingIsBE;
        myCvInstance = bss.getCvInstance();
        mySelectedSsWwn = bss.getWwn();
        // This logger records decoding failures inside the getters. Connection, version, login and
        // volume lookup problems go to the CvInstance refresh logger instead.
        myLogger = SalLoggerFactory.getNewLogger(
                SalLogAreaEnum.BORG_DEVICE_HANDLER, SalLogCategoryEnum.OTHER);
    }

    /**
     * Changes which storage system later metric requests name. The WWN is not checked against
     * known systems here; getSelectedStorageSystemWwn performs that check.
     */
    public synchronized void SelectStorageSystem(WWN64 systemWwn)
            throws SalServerException
    {
        // A null argument leaves the current selection unchanged, so the selection can never be
        // cleared through this method.
        if (systemWwn != null)
            mySelectedSsWwn = systemWwn;
    }

    /**
     * Returns the selected WWN only after confirming that the CvInstance knows a storage system
     * with that WWN, so callers can detect a selection that no longer refers to anything. No
     * connection is needed or opened.
     */
    public synchronized WWN64 getSelectedStorageSystemWwn()
            throws SalServerException
    {
        // Builds a StorageSystemId from the WWN text alone, with the other identifying parts left
        // blank or null. addVDiskInfoFromSAL uses the same lookup form.
        BorgStorageSystem bss = myCvInstance
                .getBorgStorageSystem(new StorageSystemId(mySelectedSsWwn
                        .toString(), "", null, null));
        // An unknown WWN is reported as an exception rather than returned; the selection itself
        // stays as it was.
        if (bss == null)
            throw new SalServerException(mySelectedSsWwn.toString()
                    + " does not refer to a known StorageSystem",
                    2310364201027108879L);

        return mySelectedSsWwn;
    }

    /**
     * Opens the connection first if needed, since only that path reads the version. Without a
     * connection the result stays "unknown". Otherwise it is the dotted major.minor.patch text
     * built by setEvaPerfVersion, or the value guessed by alternateSetEvaPerfVersion.
     */
    public synchronized String getEvaPerfVersion() throws SalServerException
    {
        checkConnection();
        return myEvaPerfVersion;
    }

    /**
     * Lists the storage systems the collector reports, with their controllers, as a Systems
     * document holding one eva element per system. Unlike the per-controller getters, its request
     * names no storage system. It disconnects the connection after successful decoding, after a
     * failed transaction and after a decoding error.
     */
    public synchronized String getEvaPerfSystems() throws SalServerException
    {
        checkConnection();
        // Held in a local so that the disconnect calls below close the connection this transaction
        // used.
        EvaPerfConnection connection = myConnection;
        EvaPerfTransaction transaction = new EvaPerfTransaction(connection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            // When the transaction reports failure, the connection is closed before the exception
            // carries the transaction's error text to the caller.
            if (!transaction.execTransaction(messages.getEvaPerfSystemsReq()))
            {
                if (connection != null)
                    connection.disconnect();
                throw new SalServerException(
                        "EvaPerf getEvaPerfStatistics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            // Root of the output; each system entry below becomes an eva child with a Controllers
            // child.
            XNode doc = new XNode("Systems");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                // Reply header: a UINT32 count of storage-system entries followed by four bytes of
                // padding, so the first entry starts at offset 8.
                long evas = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, 0, myDataEncodingIsBE);
                offset += 4; // Now pointing to the first EVA Info
                offset += 4; // padding
                // Each system entry starts with its 8-byte WWN, a UINT32 version and a UINT32
                // controller count, 16 bytes in all, followed by the controller records.
                while (evas > 0)
                {
                    WWN64 wwn = EvaPerfChunk.get_WWN64_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    offset += 8;
                    long version = EvaPerfChunk.get_UINT32_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    offset += 4;
                    // The eva element carries WWN and version as attributes. createEVANode does
                    // not attach it, so it is added to the root here before its Controllers child
                    // is filled.
                    XNode eva = createEVANode(wwn, version);
                    doc.addChild(eva);
                    XNode controllers = eva.createChild("Controllers");
                    long cons = EvaPerfChunk.get_UINT32_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    offset += 4;// Now pointing to the first Controller Info
                    // The code treats each system entry as having room for two controller records.
                    // conSkips is the number of unused slots to jump over once the present
                    // controllers have been read.
                    long conSkips = 2 - cons;
                    // Each controller record is 224 bytes: WWN 8, index 4, productId 32, serial
                    // 32, device 128, then busId, targetId, lunId and hardwareVer at 4 each, plus
                    // 4 bytes of padding.
                    while (cons > 0)
                    {
                        XNode cont = controllers.createChild("controller");
                        addStringVal(
                                cont,
                                "nodeWwn",
                                EvaPerfChunk.get_WWN64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE).toString());
                        offset += 8;
                        addUINT32Val(cont, "index", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        // Fixed-width text fields are read at their full width, so the offset
                        // moves by the field width and not by the length of the decoded string.
                        addStringVal(cont, "productId", EvaPerfChunk
                                .get_STRING_FromByteArray(ba, offset, 32));
                        offset += 32;
                        addStringVal(cont, "serial", EvaPerfChunk
                                .get_STRING_FromByteArray(ba, offset, 32));
                        offset += 32;
                        addStringVal(cont, "device", EvaPerfChunk
                                .get_STRING_FromByteArray(ba, offset, 128));
                        offset += 128;
                        addUINT32Val(cont, "busId", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        addUINT32Val(cont, "targetId", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        addUINT32Val(cont, "lunId", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        addUINT32Val(cont, "hardwareVer", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        offset += 4; // reserved padding
                        cons--;
                    }
                    // Example: a system reporting one controller reads 224 bytes of controller
                    // data, conSkips is 1, and this jumps another 224 bytes. The next system entry
                    // then starts 16 + 2 * 224 = 464 bytes after this one began. The
                    // multiplication is done in long before the cast back to int.
                    offset = (int) (offset + conSkips * 224L); // increment over
                                                               // any missing
                                                               // controller
                                                               // spaces
                    evas--;
                }
                // The connection is closed once the whole reply has been decoded, and only then is
                // the document returned.
                if (connection != null)
                    connection.disconnect();
            }
            catch (Exception ex)
            {
                // Any runtime failure while decoding, such as an index past the end of a short
                // reply, is logged, the connection is closed, and a generic decoding exception
                // replaces it.
                myLogger.logIgnoredException(ex);
                if (connection != null)
                    connection.disconnect();
                throw new SalServerException(
                        "EvaPerf getEvaPerfStatistics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            // With a zero count the result is just the empty Systems element.
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns per-vdisk performance data for the selected storage system and the given controller
     * as a VdiskMetrics document. The record layout depends on the collector major version. This
     * method is also the fallback that setEvaPerfVersion uses to obtain a version: when the
     * version is still unknown, it guesses it from the raw reply before decoding.
     */
    public synchronized String getEvaPerfVdiskMetrics(ControllerEnum controller)
            throws SalServerException
    {
        // May open the connection and run the version query, which for an unreadable version calls
        // back into this same method. Java monitors are reentrant, so the nested call proceeds,
        // and because myConnection is already set by then it does not query the version again.
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            // The request names the currently selected storage system. A transaction failure
            // propagates as SalServerException and leaves the connection open, unlike
            // getEvaPerfSystems.
            if (!transaction.execTransaction(messages
                    .getEvaPerfVdiskMetricsReq(mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfVdiskMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("VdiskMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                // Only while the version string is still "unknown": the layout is guessed from the
                // raw bytes and the version fields are set before any field is decoded, because
                // every version test below reads myEvaPerfVersion_major.
                if (myEvaPerfVersion.equals("unknown"))
                    alternateSetEvaPerfVersion(ba);
                int offset = 0;
                // Header as in the other list replies: a UINT32 record count and 4 bytes of
                // padding, so records begin at offset 8.
                long vds = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (vds > 0)
                {
                    XNode vd = doc.createChild("vDisk");
                    addStringVal(
                            vd,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(vd, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    // The 16-byte LUN WWN is read before the offset moves past it. It is written
                    // out as text and also used to look up the matching SAL volume.
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(vd, "lunWwn", vdWwn.toString());
                    // addVDiskInfoFromSAL adds SAL_uid and SAL_name children right after lunWwn
                    // and never throws, so an unmatched volume only leaves those two empty.
                    addVDiskInfoFromSAL(vd, vdWwn);
                    offset += 16;
                    addUINT32Val(vd, "readHitRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "readHitKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "readHitLatency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Major 7 and below carry a UINT32 request count here. Newer replies put 4
                    // padding bytes before a UINT64 count, so this field group grows from 4 to 12
                    // bytes. The same split repeats for the read-miss and write counts below.
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(vd, "readHitRequestsThisSample",
                                EvaPerfChunk.get_UINT32_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    {
                        offset += 4; // skip reserved padding
                        // The output element keeps the same name in both branches but is typed
                        // UINT64 here, so readers can tell the width from the type attribute.
                        addUINT64Val(vd, "readHitRequestsThisSample",
                                EvaPerfChunk.get_UINT64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(vd, "readMissRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "readMissKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "readMissLatency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(vd, "readMissRequestsThisSample",
                                EvaPerfChunk.get_UINT32_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    {
                        offset += 4; // skip reserved padding
                        addUINT64Val(vd, "readMissRequestsThisSample",
                                EvaPerfChunk.get_UINT64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(vd, "writeRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "writeKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "writeLatency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(vd, "writeRequestsThisSample",
                                EvaPerfChunk.get_UINT32_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    {
                        offset += 4; // skip reserved padding
                        addUINT64Val(vd, "writeRequestsThisSample",
                                EvaPerfChunk.get_UINT64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(vd, "flushRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "flushKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "mirrorKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "prefetchKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(vd, "info", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    // Major 7 and newer carry this extra UINT32, so a major-7 record takes both
                    // the 32-bit counts above and this field.
                    if (myEvaPerfVersion_major >= 7)
                    {
                        addUINT32Val(vd, "drmGoup", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                    }
                    addUINT32Val(vd, "groupId", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(vd, "onlineToControllerNum", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    long mirrorState = EvaPerfChunk.get_UINT32_FromByteArray(
                            ba, offset, myDataEncodingIsBE);
                    addUINT32Val(vd, "mirrorState", mirrorState);
                    // The numeric mirror state is always written as it is. Only 0 and 1 get a text
                    // form; any other value produces an empty mirrorState_desc element.
                    String mirrorState_desc = "";
                    switch ((int) mirrorState)
                    {
                    case 0:
                        mirrorState_desc = "EVA_VDISK_NOT_MIRRORED";
                        break;
                    case 1:
                        mirrorState_desc = "EVA_VDISK_MIRRORED";
                        break;
                    }
                    addStringVal(vd, "mirrorState_desc", mirrorState_desc);
                    offset += 4;
                    // Same pattern for the write mode: 0 and 1 get names, and other values get an
                    // empty description.
                    long writeMode = EvaPerfChunk.get_UINT32_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addUINT32Val(vd, "writeMode", writeMode);
                    String writeMode_desc = "";
                    switch ((int) writeMode)
                    {
                    case 0:
                        writeMode_desc = "EVA_VDISK_WRITETHROUGH";
                        break;
                    case 1:
                        writeMode_desc = "EVA_VDISK_WRITEBACK";
                        break;
                    }
                    addStringVal(vd, "writeMode_desc", writeMode_desc);
                    offset += 4;
                    // Summing the increments gives a record size of 128 bytes for major 6 and
                    // below, 136 for major 7 and 160 for major 8 and above. The 128 and 136
                    // offsets compared in alternateSetEvaPerfVersion match the first two sizes.
                    if (myEvaPerfVersion_major >= 7)
                        offset += 4; // reserved padding
                    vds--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfVdiskMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            // A zero record count yields an empty VdiskMetrics element rather than an error.
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns read latency histograms per vdisk for the selected storage system and controller.
     * The layout does not depend on the version: each record is 80 bytes, made of WWN 8,
     * controller 4, padding 4, LUN WWN 16, nBins 4, ten UINT32 counts and 4 bytes of padding.
     */
    public synchronized String getEvaPerfVDiskReadLatencyMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfVDiskReadLatencyMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskReadLatencyMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("VDiskReadLatencyMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long vds = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (vds > 0)
                {
                    XNode vd = doc.createChild("vDisk");
                    addStringVal(
                            vd,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(vd, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(vd, "lunWwn", vdWwn.toString());
                    addVDiskInfoFromSAL(vd, vdWwn);
                    offset += 16;
                    // nBins is reported as received but does not drive the loop below; exactly ten
                    // counts are read for every record.
                    addUINT32Val(vd, "nBins", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Emits count_0 through count_9 as separate children of the vDisk element.
                    for (int bin = 0; bin < 10; bin++)
                    {
                        addUINT32Val(vd, "count_" + bin, EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                    }
                    offset += 4; // reserved padding
                    // Example: a reply with three records occupies 8 + 3 * 80 = 248 bytes.
                    vds--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskReadLatencyMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns write latency histograms, decoded with exactly the same 80-byte record layout as the
     * read latency reply. Only the request and the root element name differ.
     */
    public synchronized String getEvaPerfVDiskWriteLatencyMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            // The request carries the selected storage system and the controller argument, like
            // the other per-controller getters.
            if (!transaction
                    .execTransaction(messages.getEvaPerfVDiskWriteLatencyMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskWriteLatencyMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("VDiskWriteLatencyMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long vds = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (vds > 0)
                {
                    XNode vd = doc.createChild("vDisk");
                    addStringVal(
                            vd,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(vd, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(vd, "lunWwn", vdWwn.toString());
                    addVDiskInfoFromSAL(vd, vdWwn);
                    offset += 16;
                    addUINT32Val(vd, "nBins", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Ten bins are read regardless of the nBins value, as in the read latency
                    // parser.
                    for (int bin = 0; bin < 10; bin++)
                    {
                        addUINT32Val(vd, "count_" + bin, EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                    }
                    offset += 4; // reserved padding
                    vds--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskWriteLatencyMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns transfer size histograms per vdisk, decoded with the same 80-byte layout as the
     * latency replies, including the SAL lookup for each LUN WWN.
     */
    public synchronized String getEvaPerfVDiskTransferSizeMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfVDiskTransferSizeMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskTransferSizeMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("VDiskTransferSizeMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long vds = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (vds > 0)
                {
                    XNode vd = doc.createChild("vDisk");
                    addStringVal(
                            vd,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(vd, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(vd, "lunWwn", vdWwn.toString());
                    addVDiskInfoFromSAL(vd, vdWwn);
                    offset += 16;
                    addUINT32Val(vd, "nBins", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Bin counts become count_0 to count_9; changing the bin count here would
                    // shift every following record.
                    for (int bin = 0; bin < 10; bin++)
                    {
                        addUINT32Val(vd, "count_" + bin, EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                    }
                    offset += 4; // reserved padding
                    vds--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfVDiskTransferSizeMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns metrics per physical disk for the selected storage system and controller as a
     * PhysDiskMetrics document. Three version-dependent differences shape each record: an optional
     * disk WWN, extra padding after readKbs, and the width of the request counts.
     */
    public synchronized String getEvaPerfPhysDiskMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction.execTransaction(messages
                    .getEvaPerfPhysDiskMetricsReq(mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfPhysDiskMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("PhysDiskMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long ds = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (ds > 0)
                {
                    XNode d = doc.createChild("disk");
                    addStringVal(
                            d,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    // The disk WWN is present for major 8 and above, and for major 7 only when the
                    // patch number is above zero. Example: 7.0.1 reads it, while 7.0.0 and 7.1.0
                    // do not, since the minor number plays no part.
                    if ((myEvaPerfVersion_major >= 8)
                            || ((myEvaPerfVersion_major >= 7) && (myEvaPerfVersion_patch > 0)))
                    {
                        addStringVal(
                                d,
                                "diskWwn",
                                EvaPerfChunk.get_WWN64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE).toString());
                        offset += 8;
                    }
                    addUINT32Val(d, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "shelf_1_to_n", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "bay_1_to_14", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "drive_q_depth", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "d_latency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "readRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "readKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Major 8 and above insert 4 bytes of padding before readLatency_us.
                    if (myEvaPerfVersion_major >= 8)
                    {
                        offset += 4; // skip reserved padding
                    }
                    addUINT32Val(d, "readLatency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // As in the vdisk reply, counts are UINT32 up to major 7, and padding plus
                    // UINT64 after that.
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(d, "readRequestsThisSample",
                                EvaPerfChunk.get_UINT32_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    {
                        offset += 4; // skip reserved padding
                        addUINT64Val(d, "readRequestsThisSample",
                                EvaPerfChunk.get_UINT64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(d, "writeRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "writeKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "writeLatency_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(d, "writeRequestsThisSample",
                                EvaPerfChunk.get_UINT32_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    {
                        offset += 4; // skip reserved padding
                        addUINT64Val(d, "writeRequestsThisSample",
                                EvaPerfChunk.get_UINT64_FromByteArray(ba,
                                        offset, myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(d, "group", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(d, "info", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    // Only versions above 7 end with padding. Summing the increments gives 80
                    // bytes per record for 6.x and 7.0.0, 88 for 7.0.1, and 112 for major 8.
                    if (myEvaPerfVersion_major > 7)
                        offset += 4; // reserved padding
                    ds--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfPhysDiskMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns data per host connection as a HostConnMetrics document. Records are 64 bytes each
     * after the 8-byte header, and no SAL lookup is made.
     */
    public synchronized String getEvaPerfHostConnMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction.execTransaction(messages
                    .getEvaPerfHostConnMetricsReq(mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfHostConnMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("HostConnMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long cons = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (cons > 0)
                {
                    XNode d = doc.createChild("connection");
                    addStringVal(
                            d,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(d, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // The host name field is 32 bytes wide here, twice the width of the name
                    // fields in the port and tunnel replies.
                    addStringVal(d, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 32));
                    offset += 32;
                    addUINT32Val(d, "port", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "24bit_fibre_chan_sid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "qdepth", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "busies", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // The trailing padding completes the 64-byte record; the next WWN starts right
                    // after it.
                    offset += 4; // reserved padding
                    cons--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfHostConnMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns port status and link error counters per port as a PortStatusMetrics document.
     * Records are 72 bytes and, unlike most other replies, end without a padding word.
     */
    public synchronized String getEvaPerfPortStatusMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfPortStatusMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfPortStatusMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("PortStatusMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long ports = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (ports > 0)
                {
                    XNode port = doc.createChild("port");
                    addStringVal(
                            port,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(port, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "portid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(port, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    long portType = EvaPerfChunk.get_UINT32_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addUINT32Val(port, "portType", portType);
                    String portType_desc = "";
                    // portType values 1 to 3 get a text description; 0 or any other value leaves
                    // portType_desc empty.
                    switch ((int) portType)
                    {
                    case 1:
                        portType_desc = "EVA_PORT_TYPE_DEVICE";
                        break;
                    case 2:
                        portType_desc = "EVA_PORT_TYPE_MIRROR";
                        break;
                    case 3:
                        portType_desc = "EVA_PORT_TYPE_HOST";
                        break;
                    }
                    addStringVal(port, "portType_desc", portType_desc);
                    offset += 4;
                    long portState = EvaPerfChunk.get_UINT32_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addUINT32Val(port, "portState", portState);
                    String portState_desc = "";
                    // Only states 2 and 3 are named; other states produce an empty portState_desc.
                    switch ((int) portState)
                    {
                    case 2:
                        portState_desc = "EVA_PORT_STATE_DOWN";
                        break;
                    case 3:
                        portState_desc = "EVA_PORT_STATE_UP";
                        break;
                    }
                    addStringVal(port, "portState_desc", portState_desc);
                    offset += 4;
                    // The eight link error counters follow in fixed order, each a UINT32, and
                    // close the record.
                    addUINT32Val(port, "losig", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "badrxchar", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "losynch", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "linkfail", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "rxeofa", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "disfrm", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "badcrc", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "protoerr", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    ports--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfPortStatusMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns throughput and latency per host port as a HostPortStatisticsMetrics document. This
     * reply has only a 4-byte header, and each 64-byte record starts with its own 4 bytes of
     * padding.
     */
    public synchronized String getEvaPerfHostPortStatisticsMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfHostPortStatisticsMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfHostPortStatisticsMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("HostPortStatisticsMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long ports = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                // Only the count is skipped here. The padding that other replies place after the
                // header is consumed at the start of each record instead, which still puts the
                // first WWN at offset 8.
                offset += 4;
                while (ports > 0)
                {
                    XNode port = doc.createChild("port");
                    offset += 4; // skip reserved padding
                    addStringVal(
                            port,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(port, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "portid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(port, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    // The name is read 16 bytes wide, and the two increments together also advance
                    // 16, which keeps readRps at its correct offset.
                    offset += 12;
                    offset += 4;
                    addUINT32Val(port, "readRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "readKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "readLat_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "writeRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "writeKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "writeLat_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "avQDepth", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Example: two ports occupy 4 + 2 * 64 = 132 bytes.
                    ports--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfHostPortStatisticsMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns cumulative counters per vdisk as a CumulativeCountersVdisks document, with each
     * record under an element named connection. Records are 152 bytes after the 8-byte header and
     * carry no SAL lookup, unlike the vdisk metric replies.
     */
    public synchronized String getEvaPerfCumulativeCountersForVdisks(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfCumulativeCountersForVdisksReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForVdisksReq() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("CumulativeCountersVdisks");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long cons = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (cons > 0)
                {
                    XNode d = doc.createChild("connection");
                    // Each record opens with two UINT64 time values and two UINT32 poll intervals,
                    // 24 bytes shared with the other cumulative counter replies.
                    addUINT64Val(d, "hsvReferenceTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "counterResetTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(d, "maxPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "minPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(
                            d,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(d, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    // Written as text only; no SAL lookup is made for this LUN WWN.
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(d, "lunWwn", vdWwn.toString());
                    offset += 16;
                    // Nine consecutive UINT64 counters, 72 bytes in all, follow the LUN WWN.
                    addUINT64Val(d, "readHitRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "readMissRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "readHitResponse", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "readMissResponse", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "writeRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "writeResponse", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "prefetchBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "flushBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "mirrorBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    // Five UINT32 values and 4 bytes of padding end the record, bringing it to 152
                    // bytes.
                    addUINT32Val(d, "drgHandle", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "groupId", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "onlineTo", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "mirrorState", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "writeMode", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    offset += 4; // reserved padding
                    cons--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForVdisks() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns cumulative counters per physical disk, 128 bytes per record after the 8-byte header.
     * The disk WWN is always read here, with no version test, unlike getEvaPerfPhysDiskMetrics.
     */
    public synchronized String getEvaPerfCumulativeCountersForPhydisks(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfCumulativeCountersForPhyDisksReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForPhyDisks() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("CumulativeCountersPhydisks");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                // Prints a hex and ASCII dump of the entire reply to standard output before
                // decoding, each time this method runs.
                printHexAsciiString(ba,
                        "getEvaPerfCumulativeCountersForPhydisks", ba.length);
                int offset = 0;
                long cons = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4; // padding
                while (cons > 0)
                {
                    // As in the vdisk counters, each record goes under an element named
                    // connection.
                    XNode d = doc.createChild("connection");
                    addUINT64Val(d, "hsvReferenceTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "counterResetTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(d, "maxPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "minPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(
                            d,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addStringVal(
                            d,
                            "diskWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(d, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "shelf", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "bay", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "dqd", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Six UINT64 counters, 48 bytes, follow the four UINT32 location and queue
                    // fields.
                    addUINT64Val(d, "readRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "readBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "readResponse", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "writeRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "writeBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(d, "writeResponse", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(d, "group", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(d, "info", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    offset += 4; // reserved padding
                    cons--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForPhyDisks() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns cumulative counters per host port. As in the host port statistics reply, the header
     * is a 4-byte count and each 96-byte record begins with 4 bytes of padding.
     */
    public synchronized String getEvaPerfCumulativeCountersForHostPort(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfCumulativeCountersForHostPortReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForHostPort() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("HostPortCumulativeCounters");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                // This reply is also dumped to standard output before decoding.
                printHexAsciiString(ba,
                        "getEvaPerfCumulativeCountersForHostPor", ba.length);
                int offset = 0;
                long ports = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                while (ports > 0)
                {
                    XNode port = doc.createChild("port");
                    // This padding belongs to the record, so it is skipped once per port,
                    // including before the first.
                    offset += 4; // reserved padding
                    addUINT64Val(port, "hsvReferenceTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(port, "counterResetTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(port, "maxPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "minPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(
                            port,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(port, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(port, "portid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(port, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    // Four UINT64 counters and a UINT32 queue depth close the record without
                    // trailing padding.
                    addUINT64Val(port, "readRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(port, "readBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(port, "writeRequestsThisSample", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(port, "writeBlocks", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(port, "QDepth", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    ports--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfCumulativeCountersForHostPort() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns DR group state and log fill and drain figures. Each 88-byte record holds WWN,
     * controller, group, the 16-byte LUN WWN and fourteen UINT32 values, with no padding at the
     * end.
     */
    public synchronized String getEvaPerfDRGroupMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction.execTransaction(messages.getEvaPerfDRGroupMetricsReq(
                    mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfDRGroupMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("DRGroupMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long cons = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4;// padding
                while (cons > 0)
                {
                    XNode d = doc.createChild("connection");
                    addStringVal(
                            d,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(d, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "group", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // The LUN WWN follows the group number directly, and no padding sits between
                    // them in this layout.
                    WWN128 vdWwn = EvaPerfChunk.get_WWN128_FromByteArray(ba,
                            offset, myDataEncodingIsBE);
                    addStringVal(d, "lunWwn", vdWwn.toString());
                    offset += 16;
                    addUINT32Val(d, "log_handle", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_full_pct", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_state", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "group_state", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "group_operation", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "group_requested_operation", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_fill_requests", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_Fill_Rps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_fill_blocks", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_Fill_Kbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_drain_requests", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_Drain_Rps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_drain_blocks", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(d, "log_Drain_Kbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Example: two groups occupy 8 + 2 * 88 = 184 bytes.
                    cons--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfDRGroupMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns cumulative counters per DRM tunnel, 120 bytes per record after the 8-byte header.
     * The layout does not depend on the version.
     */
    public synchronized String getEvaPerfDrmTunnelCumulativeCounters(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfCumulativeCountersForDRMTunnelsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfDrmTunnelCumulativeCounters() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("DrmTunnelCumulativeCounters");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long tunnels = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4;// padding
                while (tunnels > 0)
                {
                    XNode tunnel = doc.createChild("tunnel");
                    addUINT64Val(tunnel, "hsvReferenceTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(tunnel, "counterResetTime", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(tunnel, "maxPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "minPollInterval", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(
                            tunnel,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(tunnel, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(tunnel, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    addUINT32Val(tunnel, "tunnelNumber", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "source_24bit_sid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "destination_24bit_did", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "round_trip_delay_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // This padding brings the following UINT64 retry counters to an offset that is
                    // a multiple of 8 within the reply. Removing it would shift every later field
                    // by 4 bytes.
                    offset += 4;// padding
                    addUINT64Val(tunnel, "copy_retries", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(tunnel, "write_retries", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT32Val(tunnel, "copyIncommingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "copyOutgoingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "writeIncommingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "writeOutgoingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "free_copy_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "free_write_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "free_command_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    // Trailing padding completes the 120-byte record.
                    offset += 4;// reserved padding
                    tunnels--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfDrmTunnelCumulativeCounters() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns rates and minimum resource counts per tunnel as a DrmTunnelMetrics document. Records
     * are 80 bytes up to major 7 and 92 bytes for newer versions, where padding plus two UINT64
     * retry counters replace two UINT32 ones.
     */
    public synchronized String getEvaPerfDrmTunnelMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction.execTransaction(messages.getEvaPerfDrmTunnelMetricsReq(
                    mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfDrmTunnelMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("DrmTunnelMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                long tunnels = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE);
                offset += 4;
                offset += 4;// padding
                while (tunnels > 0)
                {
                    XNode tunnel = doc.createChild("tunnel");
                    addStringVal(
                            tunnel,
                            "nodeWwn",
                            EvaPerfChunk.get_WWN64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE).toString());
                    offset += 8;
                    addUINT32Val(tunnel, "controller", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addStringVal(tunnel, "name", EvaPerfChunk
                            .get_STRING_FromByteArray(ba, offset, 16));
                    offset += 16;
                    addUINT32Val(tunnel, "tunnelNumber", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "source_24bit_sid", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "destination_24bit_did", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "round_trip_delay_us", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    if (myEvaPerfVersion_major <= 7)
                    {
                        addUINT32Val(tunnel, "copy_retries", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                        addUINT32Val(tunnel, "write_retries", EvaPerfChunk
                                .get_UINT32_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 4;
                    }
                    else
                    { // EVA version 8 uses 64 bit values
                        // The 4 padding bytes plus the 8 extra bytes of counter width account for
                        // the 12-byte difference between the two record sizes.
                        offset += 4;// padding
                        addUINT64Val(tunnel, "copy_retries", EvaPerfChunk
                                .get_UINT64_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 8;
                        addUINT64Val(tunnel, "write_retries", EvaPerfChunk
                                .get_UINT64_FromByteArray(ba, offset,
                                        myDataEncodingIsBE));
                        offset += 8;
                    }
                    addUINT32Val(tunnel, "copyIncommingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "copyOutgoingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "writeIncommingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "writeOutgoingKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "min_copy_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "min_write_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(tunnel, "min_command_resources", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    tunnels--;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfDrmTunnelMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns storage-system totals. The reply holds one unlisted record starting at offset 0, so
     * the values go straight under the SystemMetrics root instead of into child records.
     */
    public synchronized String getEvaPerfSystemMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction.execTransaction(messages.getEvaPerfSystemMetricsReq(
                    mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfSystemMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("SystemMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                // Up to major 7 both totals are UINT32, 8 bytes in all. Newer versions send UINT64
                // values, 16 bytes in all, which are typed UINT64 in the output.
                if (myEvaPerfVersion_major <= 7)
                {
                    addUINT32Val(doc, "totHostRps", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                    addUINT32Val(doc, "totHostKbs", EvaPerfChunk
                            .get_UINT32_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 4;
                }
                else
                { // EVA version 8 uses 64 bit values
                    addUINT64Val(doc, "totHostRps", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                    addUINT64Val(doc, "totHostKbs", EvaPerfChunk
                            .get_UINT64_FromByteArray(ba, offset,
                                    myDataEncodingIsBE));
                    offset += 8;
                }
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfSystemMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Returns controller load as two UINT32 values read from offsets 0 and 4 and placed directly
     * under the ControllerMetrics root. The layout does not depend on the version.
     */
    public synchronized String getEvaPerfControllerMetrics(
            ControllerEnum controller) throws SalServerException
    {
        checkConnection();
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (!transaction
                    .execTransaction(messages.getEvaPerfControllerMetricsReq(
                            mySelectedSsWwn, controller)))
            {
                throw new SalServerException(
                        "EvaPerf getEvaPerfControllerMetrics() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            XNode doc = new XNode("ControllerMetrics");
            try
            {
                // Format the data and return the XNode document as a string
                byte[] ba = transaction.getResponseData();
                int offset = 0;
                addUINT32Val(doc, "cpuPercent", EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE));
                offset += 4;
                addUINT32Val(doc, "dataXferPercent", EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, offset, myDataEncodingIsBE));
                offset += 4;
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                throw new SalServerException(
                        "EvaPerf getEvaPerfControllerMetrics() transaction failed: error decoding data",
                        2310452161957330945L);
            }
            return doc.toString();
        }
        catch (BadConnection bc)
        {
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Closes the connection and clears the reference, so the next request opens a fresh connection
     * through checkConnection, which also reruns the version query. Calling it with no open
     * connection does nothing.
     */
    public synchronized void disconnectFromEvaPerfDatacollector()
    {
        if (myConnection != null)
        {
            myConnection.disconnect();
            myConnection = null;
        }
    }

    /**
     * Opens the connection if needed so that the timeout has a target, then forwards it. Nothing
     * happens if no connection could be obtained.
     */
    public void setIdleTimeOut(int timeout_sec)
    {
        checkConnection();
        if (myConnection != null)
            myConnection.setIdleTimeOut(timeout_sec);
    }

    //
    // Protected/Private methods
    //

    private void addVDiskInfoFromSAL(XNode node, WWN128 vdWwn)
    {
        // Both stay empty unless the lookups below succeed, so each vDisk element always receives
        // both SAL children.
        String uid = "";
        String name = "";
        try
        {
            // The selected storage system is looked up again for every record, so a vdisk reply
            // with n records performs n lookups.
            BorgStorageSystem bss = myCvInstance
                    .getBorgStorageSystem(new StorageSystemId(mySelectedSsWwn
                            .toString(), "", null, null));
            if (bss != null)
            {
                // Maps the 16-byte LUN WWN from the reply to a SAL volume id; a null result leaves
                // uid and name empty.
                StorageVolumeId svid = bss.getStorageVolumeId(vdWwn);
                if (svid != null)
                {
                    uid = svid.getId().toString();
                    name = svid.getName();
                }
            }
        }
        catch (Exception ex)
        {
            // Lookup failures are logged and swallowed, so one unmatched vdisk cannot abort
            // decoding of the whole reply.
            myCvInstance.getRefreshLogger().logIgnoredException(ex);
        }
        addStringVal(node, "SAL_uid", uid);
        addStringVal(node, "SAL_name", name);
    }

    /**
     * Adds a child element named valName with type UINT16 and the decimal value as content, the
     * same shape as the UINT32 and UINT64 helpers.
     */
    private void addUINT16Val(XNode xnode, String valName, int val)
    {
        XNode n = new XNode(valName);
        n.addAttrib("type", "UINT16");
        String content = Integer.toString(val);
        n.setContent(content);
        xnode.addChild(n);
        return;
    }

    /**
     * Takes a long, which holds any UINT32 value without loss of sign. The child element gets type
     * UINT32 and the decimal text of the value.
     */
    private void addUINT32Val(XNode xnode, String valName, long val)
    {
        XNode n = new XNode(valName);
        n.addAttrib("type", "UINT32");
        String content = Long.toString(val);
        n.setContent(content);
        xnode.addChild(n);
        return;
    }

    /**
     * Same shape with type UINT64. Long.toString prints the signed decimal form of whatever long
     * the decoder returned.
     */
    private void addUINT64Val(XNode xnode, String valName, long val)
    {
        XNode n = new XNode(valName);
        n.addAttrib("type", "UINT64");
        String content = Long.toString(val);
        n.setContent(content);
        xnode.addChild(n);
        return;
    }

    /**
     * String values become plain child elements with no type attribute, unlike the numeric
     * helpers.
     */
    private void addStringVal(XNode xnode, String valName, String val)
    {
        xnode.createChild(valName, val);
        return;
    }

    /**
     * Builds the eva element for getEvaPerfSystems, with the WWN text and the decimal version as
     * attributes. The caller must attach it to the document.
     */
    private XNode createEVANode(WWN64 wwn, long version)
    {
        XNode eva = new XNode("eva");
        eva.addAttrib("wwn", wwn.toString());
        eva.addAttrib("version", Long.toString(version));
        return eva;
    }

    /**
     * Opens the shared connection lazily and runs the version query only on the call that opens
     * it. The login step afterwards runs on every call once the major version is above 7, not only
     * after connecting. Login and version failures are logged and never thrown, so callers proceed
     * and any real problem surfaces in their own transaction.
     */
    private void checkConnection()
    {
        if (myConnection == null)
        {
            // If the CvInstance returns no connection, myConnection stays null and the next call
            // tries again.
            myConnection = myCvInstance
                    .getNewEvaPerfConnection(myCvInstance.getRefreshLogger());
            if (myConnection != null)
            {
                try
                {
                    // The version must be read right after opening, because every parser picks its
                    // record layout from the version fields.
                    setEvaPerfVersion();
                }
                catch (SalServerException sse)
                {
                    myCvInstance.getRefreshLogger().logIgnoredException(sse);
                }
            }
        }
        try
        {
            // While the major version is 0 (not yet read) or at most 7, no login is attempted.
            if (myEvaPerfVersion_major > 7)
                EVAPerfLogin();
        }
        catch (SalServerException ex)
        {
            myCvInstance
                    .getRefreshLogger()
                    .logIgnoredException(
                            new Exception("EvaPerf login failed:"
                                    + ex.getMessage()));
        }
    }

    /**
     * Queries the collector version and stores its three UINT16 parts and the dotted string. When
     * the query fails or its reply cannot be decoded, it falls back to getEvaPerfVdiskMetrics,
     * whose call to alternateSetEvaPerfVersion guesses the version from the vdisk layout. That
     * nested call does not loop back here, because myConnection is already set. Failures are
     * logged rather than thrown, and the current version string is returned.
     */
    private synchronized String setEvaPerfVersion() throws SalServerException
    {
        EvaPerfTransaction transaction = new EvaPerfTransaction(myConnection,
                myDataEncodingIsBE);
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            if (transaction.execTransaction(messages.getEvaPerfVersion()))
            {
                try
                {
                    byte[] ba = transaction.getResponseData();
                    // Major, minor and patch are consecutive UINT16 values at offsets 0, 2 and 4.
                    // Example: parts 8, 1 and 0 give the string "8.1.0".
                    myEvaPerfVersion_major = EvaPerfChunk
                            .get_UINT16_FromByteArray(ba, 0, myDataEncodingIsBE);
                    myEvaPerfVersion_minor = EvaPerfChunk
                            .get_UINT16_FromByteArray(ba, 2, myDataEncodingIsBE);
                    myEvaPerfVersion_patch = EvaPerfChunk
                            .get_UINT16_FromByteArray(ba, 4, myDataEncodingIsBE);
                    myEvaPerfVersion = Integer.toString(myEvaPerfVersion_major);
                    myEvaPerfVersion += "."
                            + Integer.toString(myEvaPerfVersion_minor);
                    myEvaPerfVersion += "."
                            + Integer.toString(myEvaPerfVersion_patch);
                }
                catch (Exception ex)
                {
                    myCvInstance
                            .getRefreshLogger()
                            .logIgnoredException(
                                    new Exception(
                                            "Unexpected Exception in EvaPerf getEvaPerfStatistics() transaction failed: "
                                                    + ex.getMessage()));
                    // Fall back to deriving the version from a vdisk
                    // metrics response.
                    try
                    {
                        // Runs the vdisk request for controller A only for its effect on the
                        // version fields; the returned XML is discarded.
                        getEvaPerfVdiskMetrics(ControllerEnum.CONTROLLER_A);
                    }
                    catch (Exception e)
                    {
                        myCvInstance
                                .getRefreshLogger()
                                .logIgnoredException(
                                        new Exception(
                                                "Unexpected Exception in EvaPerf getEvaPerfStatistics() while trying alternate method to get EVAPerf verison info: "
                                                        + e.getMessage()));
                    }
                }
            }
            else
            {
                myCvInstance
                        .getRefreshLogger()
                        .logIgnoredException(
                                new Exception(
                                        "EvaPerf getEvaPerfStatistics() transaction failed with Error Message: "
                                                + transaction
                                                        .getErrorMessage()));

                // Fall back to deriving the version from a vdisk metrics
                // response.
                try
                {
                    // The same fallback applies when the version transaction itself reports
                    // failure.
                    getEvaPerfVdiskMetrics(ControllerEnum.CONTROLLER_A);
                }
                catch (Exception e)
                {
                    myCvInstance
                            .getRefreshLogger()
                            .logIgnoredException(
                                    new Exception(
                                            "Unexpected Exception in EvaPerf getEvaPerfStatistics() while trying alternate method to get EVAPerf verison info: "
                                                    + e.getMessage()));
                }
            }
        }
        catch (BadConnection bc)
        {
            // A broken connection during the version query leaves the version fields as they were,
            // which on a fresh instance means "unknown" and 0.
            myCvInstance
                    .getRefreshLogger()
                    .logIgnoredException(
                            new Exception(
                                    "EvaPerf connection failed: EVA_PERF_BAD_CONNECTION. "
                                            + bc.getMessage()));
        }
        // The returned string is ignored by checkConnection, its only caller; the effect lies in
        // the fields that were set.
        return myEvaPerfVersion;
    }

    /**
     * Guesses the collector version from a vdisk metrics reply when no version query succeeded.
     * Bytes 8 to 15 hold the node WWN of the first record. A match with the bytes 128 further on
     * fits the 128-byte major-6 record, and a match 136 further on fits the 136-byte major-7
     * record. Any mismatch or error settles on 7.0.0. The boolean result tells whether 7.0.0 was
     * chosen, but getEvaPerfVdiskMetrics ignores it.
     */
    private boolean alternateSetEvaPerfVersion(byte[] ba)
    {
        boolean verSevenOrNewer = false;
        try
        {
            /*
             * Guesses the version from the record layout of a vdisk metrics
             * response: bytes 8-15 of the first record are compared with the
             * same bytes 128 and 136 bytes further on. A match at 128 means
             * 6.0.2, a match at 136 means 7.0.0; otherwise 7.0.0 is assumed.
             */

            int i = 8;
            // The && chain stops at the first differing byte. A reply too short to reach index
            // 136, such as one holding a single 128-byte record (136 bytes long), throws here, and
            // the catch below turns that into the 7.0.0 default.
            if ((ba[i] == ba[i + 128]) && (ba[i + 1] == ba[i + 1 + 128])
                    && (ba[i + 2] == ba[i + 2 + 128])
                    && (ba[i + 3] == ba[i + 3 + 128])
                    && (ba[i + 4] == ba[i + 4 + 128])
                    && (ba[i + 5] == ba[i + 5 + 128])
                    && (ba[i + 6] == ba[i + 6 + 128])
                    && (ba[i + 7] == ba[i + 7 + 128]))
            {
                // Major 6 makes every parser use 32-bit counts and skip the major-7 extras such as
                // drmGoup.
                verSevenOrNewer = false;
                myEvaPerfVersion = "6.0.2";
                myEvaPerfVersion_major = 6;
                myEvaPerfVersion_minor = 0;
                myEvaPerfVersion_patch = 2;
            }
            else if ((ba[i] == ba[i + 136]) && (ba[i + 1] == ba[i + 1 + 136])
                    && (ba[i + 2] == ba[i + 2 + 136])
                    && (ba[i + 3] == ba[i + 3 + 136])
                    && (ba[i + 4] == ba[i + 4 + 136])
                    && (ba[i + 5] == ba[i + 5 + 136])
                    && (ba[i + 6] == ba[i + 6 + 136])
                    && (ba[i + 7] == ba[i + 7 + 136]))
            {
                // A match at 136 bytes selects 7.0.0, the only layout with both the 32-bit counts
                // and the extra fields.
                verSevenOrNewer = true;
                myEvaPerfVersion = "7.0.0";
                myEvaPerfVersion_major = 7;
                myEvaPerfVersion_minor = 0;
                myEvaPerfVersion_patch = 0;
            }
            else
            {
                // With no match at either distance, the mismatch is logged and 7.0.0 is assumed,
                // which gives the vdisk parser its 136-byte layout.
                Exception ex = new Exception(
                        "EvaPerfConnector.isEvaPerfVerLessThan7(): Pattern matching failed. "
                                + "Could not determine if the EVAPerf version is 7.0 or less, defaulting to 7.0.0");
                myCvInstance.getRefreshLogger().logIgnoredException(ex);
                verSevenOrNewer = true;
                myEvaPerfVersion = "7.0.0";
                myEvaPerfVersion_major = 7;
                myEvaPerfVersion_minor = 0;
                myEvaPerfVersion_patch = 0;
            }
        }
        catch (Exception e)
        {
            // An exception, for example from indexing past a short reply, also leads to 7.0.0.
            Exception ex = new Exception(
                    "EvaPerfConnector.isEvaPerfVerLessThan7() unexpected Exception: "
                            + e.getMessage()
                            + "  Failed to determine if the EVAPerf version is 7.0 or less. "
                            + "Defaulting to 7.0.0");
            myCvInstance.getRefreshLogger().logIgnoredException(ex);
            verSevenOrNewer = true;
            myEvaPerfVersion = "7.0.0";
            myEvaPerfVersion_major = 7;
            myEvaPerfVersion_minor = 0;
            myEvaPerfVersion_patch = 0;
        }

        return verSevenOrNewer;
    }

    /**
     * Builds a hex/ASCII dump of a buffer and prints it to the console.
     * 
     * @param bytes
     *            buffer to display; null yields an empty string
     * @param msg
     *            message printed along with the dump
     * @param displayLimit
     *            number of bytes to display; 0 or less means all
     * @return the formatted dump
     */
    public String printHexAsciiString(byte[] bytes, String msg, int displayLimit)
    {
        // bytes is null return empty string
        if (bytes == null)
        {
            return ("");
        }
        // determine number of rows
        int ln = bytes.length;
        // A positive limit smaller than the buffer trims the dump. A limit of 0, a negative limit,
        // or one at least the buffer length shows every byte.
        if ((displayLimit > 0) && (displayLimit < bytes.length))
        {
            ln = displayLimit;
        }
        byte[] buf = bytes;
        String out = "";
        int MAXCOL = 16;
        // Ceiling division: 20 bytes give (20 + 15) / 16 = 2 rows, the second holding 4 bytes.
        int rows = (ln + MAXCOL - 1) / MAXCOL;

        // add header
        out += "Buffer length: " + ln + "(0x" + Integer.toHexString(ln) + ")";
        out += "\n";

        for (int row = 0; row < rows; row++)
        {
            // Each row covers bytes rowOff to rowOff + 15. rowOff drives both the row label and
            // the end-of-data checks.
            int rowOff = row * MAXCOL;
            // print hex data first
            for (int col = 0; col < MAXCOL; col++)
            {
                if (col == 0)
                {
                    // add dec/hex place holder for start of row
                    String decimal = Integer.toString(rowOff);
                    // Row label: the decimal offset is right-aligned to four characters and the
                    // hex offset zero-padded to three digits, so row 1 starts "  16/0x010:".
                    while (decimal.length() < 4)
                    {
                        decimal = " " + decimal;
                    }
                    String offset = Integer.toHexString((rowOff));
                    while (offset.length() < 3)
                    {
                        offset = "0" + offset;
                    }
                    out += decimal + "/0x" + offset + ":";
                } // add space before every 4 bytes
                // Adding a space before columns 0, 4, 8 and 12 splits the 16 bytes into groups of
                // four.
                if ((col % 4) == 0)
                {
                    out += " ";
                }
                // Past the end of the data, the hex column is filled with two spaces per absent
                // byte, so the ASCII column of a short final row lines up with full rows.
                if ((rowOff + col) >= ln)
                {
                    out += "  ";
                }
                else
                {
                    // Masking with 0xFF turns the signed Java byte into 0 to 255 before
                    // formatting; without it, byte 0x80 would print as ffffff80.
                    String b = Integer.toHexString(buf[(rowOff + col)] & 0xFF);
                    if (b.length() < 2)
                    {
                        b = "0" + b;
                    }
                    out += b;
                }
            }
            // print ascii data next
            for (int col = 0; col < MAXCOL; col++)
            {
                // Two spaces, plus the group space added next, separate the hex column from the
                // ASCII column.
                if (col == 0)
                {
                    // add some spaces for start of row
                    out += "  ";
                } // add space before every 4 bytes
                if ((col % 4) == 0)
                {
                    out += " ";
                }
                if ((rowOff + col) >= ln)
                {
                    // The ASCII column simply stops at the end of the data; nothing pads it.
                    break;
                }
                // Casting a negative byte to char gives a value far above 126 (byte 0xFF becomes
                // char 0xFFFF), so such bytes print as dots along with control characters.
                char x = (char) buf[(rowOff + col)];
                if ((x >= 32) && (x <= 126))
                {
                    out += x;
                }
                else
                {
                    out += ".";
                }
            }
            out += "\n";
        }
        out += "\n";
        // print it out to console as well
        System.out
                .println("*********** HEX ASCII DISPLAY OF BUFFER *************");
        System.out.println(msg);
        // The console line shows the full buffer length even when displayLimit trimmed the dump;
        // the header inside the dump shows the trimmed length.
        System.out.println(" bufLen = " + bytes.length);
        System.out.println("\n");
        System.out.println(out);
        System.out
                .println("*********** END OF HEX ASCII DISPLAY OF BUFFER *************");
        // Returns the same text that was printed, without the banner lines around it.
        return out;
    }

    /**
     * Sends the login request built by EvaPerfMessages over the current connection and reads a
     * UINT32 token from offset 0 of the reply into a local variable. Transaction and decoding
     * failures close the connection and throw. checkConnection, its only caller in this class,
     * logs those exceptions instead of passing them on.
     */
    public void EVAPerfLogin() throws SalServerException
    {
        // Held in a local so that the disconnect calls close the same connection the transaction
        // used.
        EvaPerfConnection connection = myConnection;
        EvaPerfTransaction transaction = new EvaPerfTransaction(connection,
                myDataEncodingIsBE);
        long userToken = 0;
        EvaPerfMessages messages = transaction.getEvaPerfMessages();
        try
        {
            // A false result closes the connection, so the next request after a failed login works
            // on a closed connection object until disconnectFromEvaPerfDatacollector clears it.
            if (!transaction.execTransaction(messages.loginEvaPerf("", "")))
            {
                if (connection != null)
                    connection.disconnect();
                throw new SalServerException(
                        "EvaPerf login() transaction failed: "
                                + transaction.getErrorMessage(),
                        2310452161957330945L);
            }
            try
            {
                byte[] ba = transaction.getResponseData();
                // The token needs at least four reply bytes; a shorter reply throws into the catch
                // below.
                userToken = EvaPerfChunk
                        .get_UINT32_FromByteArray(ba, 0, myDataEncodingIsBE);
            }
            catch (Exception ex)
            {
                myLogger.logIgnoredException(ex);
                if (connection != null)
                    connection.disconnect();
                throw new SalServerException(
                        "EvaPerf login() transaction failed: error decoding data",
                        2310452161957330945L);
            }
        }
        catch (BadConnection bc)
        {
            // A broken connection is reported without calling disconnect, unlike the other two
            // failure paths.
            throw new SalServerException("EvaPerf connection failed",
                    2310452161957330946L);
        }
    }

    /**
     * Opened lazily by checkConnection and cleared only by disconnectFromEvaPerfDatacollector;
     * every transaction in the class is built on it.
     */
    private EvaPerfConnection myConnection = null;
    /**
     * Source of connections, of the refresh logger, and of the storage-system and volume lookups.
     */
    private CvInstance myCvInstance;
    /**
     * Storage system named in every per-controller request; set by the constructor and by
     * SelectStorageSystem.
     */
    private WWN64 mySelectedSsWwn = null;
    private SalLoggerI myLogger;
    /**
     * The "unknown" value is the signal getEvaPerfVdiskMetrics checks before guessing the version.
     * It changes only through setEvaPerfVersion or alternateSetEvaPerfVersion.
     */
    private String myEvaPerfVersion = "unknown";
    /**
     * Stays 0 until a version is read or guessed. With 0 every parser takes its oldest layout and
     * checkConnection skips the login.
     */
    private int myEvaPerfVersion_major = 0;
    /**
     * Kept only for the version string; no layout decision reads it.
     */
    private int myEvaPerfVersion_minor = 0;
    /**
     * Read for layout only by the physical disk parser, to decide whether a major-7 reply carries
     * the disk WWN.
     */
    private int myEvaPerfVersion_patch = 0;
    private final boolean myDataEncodingIsBE;
}
