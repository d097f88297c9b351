/*
 * Builds the XML request bodies sent to a storage management server over SOAP, wraps them into
 * complete HTTP POST requests, and maps the state, type, redundancy and firmware strings that come
 * back onto the storage enums. A caller takes a Body fragment from one of the get...Request
 * builders and passes it to getSOAPRequest, which adds the swapi Envelope and Header and, on
 * non-SSL connections, an outer encoded SOAP envelope; getSOAPRequestWithHeader then prepends the
 * HTTP headers. Responses are read with getResultCode and the getFirstElementValue and
 * listElementValues helpers, and the calc... methods turn their string fields into state enums.
 * Every member is static and the class holds no fields, so nothing is shared between calls apart
 * from what the connection and logger objects carry.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.storage.CopyType;
import com.hp.nss.storage.EvaStoragePoolDiskTypeEnum;
import com.hp.nss.storage.EvaStoragePoolSparePolicyEnum;
import com.hp.nss.storage.FcPort;
import com.hp.nss.storage.FolderId;
import com.hp.nss.storage.MirrorMOpEnum;
import com.hp.nss.storage.PreferredPortEnum;
import com.hp.nss.storage.PresentationTargetId;
import com.hp.nss.storage.RaidLevel;
import com.hp.nss.storage.StorageArrayFeatureEnum;
import com.hp.nss.storage.StorageDiskDriveType;
import com.hp.nss.storage.StorageObjectId;
import com.hp.nss.storage.StorageObjectStateEnum;
import com.hp.nss.storage.StoragePoolId;
import com.hp.nss.storage.StorageSystemStateEnum;
import com.hp.nss.storage.StorageVolumeId;
import com.hp.nss.storage.StorageVolumeMode;
import com.hp.nss.storage.StorageVolumeType;
import com.hp.nss.util.WWN64;
import com.hp.nss.util.XmlHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless collection of static builders and parsers; the builders return strings and never send
 * anything themselves, except that building an SSL header may open the connection.
 */
public class BorgMessages {


    /**
      * Generate the final SOAP message given the payload (SOAP message body).
      * @param requestPayload The SOAPBody
      * @return The payload
      */
    public static String getSOAPRequestWithHeader(final String requestPayload, final BorgConnection connection) throws BadConnection {

        // The buffer only pre-sizes the header text; the payload is appended unchanged after the
        // headers.
        StringBuffer req = new StringBuffer(4096);
        // Only the SSL branch opens the connection, and only when isConnected reports false, so
        // repeated calls on a live connection reuse it; the plain branch never calls connect.
        if (connection.isSSL()) {
            if (!connection.isConnected()) {
                connection.connect();
            }
            // The SSL branch posts to a different path than the plain branch and asks for
            // keep-alive; it authenticates with the SSO cookie when isSSO is true and with HTTP
            // Basic otherwise.
            req.append("POST /command_view_eva/xmlintr HTTP/1.1\r\n");
            req.append("Host:" + connection.getHost() + ":" + connection.getPort() + "\r\n");
            req.append("Connection: Keep-Alive\r\n"); 
            if (connection.isSSO()) {
                req.append("Cookie: " + connection.getSSOCookie() + "\r\n"); 
            } else {
                req.append("Authorization: Basic " + connection.getBorgAuthorizationString() + "\r\n");
            }
            req.append("User-Agent: SoapClient 1.0\r\n");
            req.append("Content-Type:text/xml; charset=utf-8\r\n");
            req.append("Content-Length:" + requestPayload.length() + "\r\n");
            req.append("SOAPAction:\"urn:HP-StorageWorks:BridgeXMLInterface.v3/executeTextTransport\"\n\n");
        } else {
            // The plain branch always sends Basic authorization, even on a connection set for SSO,
            // and sends no keep-alive header.
            req.append("POST /swbridge HTTP/1.1\r\n");
            req.append("Host:" + connection.getHost() + ":" + connection.getPort() + "\r\n");
            req.append("Authorization: Basic " + connection.getBorgAuthorizationString() + "\r\n");
            req.append("User-Agent: SoapClient 1.0\r\n");
            req.append("Content-Type:text/xml; charset=utf-8\r\n");
            req.append("Content-Length:" + requestPayload.length() + "\r\n");
            req.append("SOAPAction:\"urn:HP-StorageWorks:BridgeXMLInterface.v3/executeTextTransport\"\n\n");
        }

        // The payload must already be the finished body, either from getSOAPRequest or one of the
        // legacy builders that assemble their own outer envelope.
        req.append(requestPayload);

        return req.toString();
    }


    /**
      * Wrap a request body in the swapi envelope and generate the final SOAP message.
      * @param requestBody The request body
      * @return The complete message
      */
    public static String getSOAPRequest(final String requestBody, final BorgConnection connection, final boolean disableBorgValidation, final int debugLevelEnabled) throws BadConnection {
        // Collects the outer SOAP wrapper, when one is needed, followed by the swapi envelope.
        StringBuffer reqPl = new StringBuffer(4096);

        // For SSL the envelope is sent without the outer SOAP wrapper
        if (!connection.isSSL()) {
            // On non-SSL connections the swapi envelope travels as text inside xmlPayload of an
            // executeTextTransport call, which is why it is passed through encode further down
            // instead of being inserted as markup.
            reqPl.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body><m:executeTextTransport xmlns:m=\"urn:HP-StorageWorks:BridgeXMLInterface.v3\"><xmlPayload>");

            // The XML payload in the <soap:Body> is encoded, nested CDATA cannot be used.
        }

        StringBuffer envelope = new StringBuffer(2048);
        // Namespace suffix and, on the next line, the version element both come from the
        // connection's protocol object, so the same body is stamped differently for each server
        // protocol.
        envelope.append("<Envelope xmlns='http://www.hp.com/swapiv" + connection.getProtocol().getSchemaValidationVer() + "'>");
        // The Header identifies the caller; hostip and hostname come from static BorgConnection
        // getters and are therefore the same for every connection, while the application name is
        // per connection.
        envelope.append("<Header><version>" + connection.getProtocol().getProtVersion() + "</version><application>" +
                        "<hostip>" + BorgConnection.getRsmHostIp() + "</hostip>" +
                        "<hostname>" + BorgConnection.getHostName() + "</hostname>" +
                        "<applicationname>" + connection.getApplicationName() + "</applicationname>" +
                        "<applicationtype>2B</applicationtype></application>");

        // Trace level is chosen from debugLevelEnabled: 6 or more gives fulldebug, 4 or 5 gives
        // always, and anything lower, including zero or negative values, gives onerror. For
        // example level 5 yields always and level 3 yields onerror.
        if (debugLevelEnabled >= 6) {
            envelope.append("<tracerequest>fulldebug</tracerequest>");
        } else if (debugLevelEnabled >= 4) {
            envelope.append("<tracerequest>always</tracerequest>");
        } else { 
            envelope.append("<tracerequest>onerror</tracerequest>");
        }

        // The disablevalidation element is left out, keeping server validation on, only when the
        // caller did not ask to disable it and the connection logger's level is above 5. Example:
        // flag false with log level 6 sends no disablevalidation; flag false with level 5, or flag
        // true at any level, sends it.
        if (disableBorgValidation) {
            envelope.append("<disablevalidation/></Header>");
        } else if (connection.getLogger().getLogLevel() > 5) {
            // Validation is only requested at higher log levels
            envelope.append("</Header>");
        } else { 
            envelope.append("<disablevalidation/></Header>");
        }
        // The request body is inserted without escaping between the Header and the closing
        // Envelope, so it must already be well-formed XML.
        envelope.append(requestBody);
        envelope.append("</Envelope>");
        // SSL sends the envelope as raw XML; non-SSL escapes its angle brackets with encode and
        // then closes the SOAP wrapper opened at the top of this method.
        if (connection.isSSL()) {
            reqPl.append(envelope.toString());
        } else {
            reqPl.append(encode(envelope.toString())); 
            reqPl.append("</xmlPayload></m:executeTextTransport></soap:Body></soap:Envelope>");
        }
        // HTTP headers are added last because they include a length taken from the finished
        // payload.
        return BorgMessages.getSOAPRequestWithHeader(reqPl.toString(), connection);
    }

    /**
     * Maps an object type and a virtual disk type to a StorageVolumeType, ignoring case; both
     * arguments must be non-null. Order matters: a snapshot is classified by vdType before the
     * container check runs, so objType snapshot with vdType container still gives a snapshot type.
     * Example: objType virtualdisk with vdType original gives ORIGINAL, objType mirrorclone gives
     * MIRROR_CLONE, and any unmatched pair gives UNKNOWN.
     */
    public static StorageVolumeType calcSVType(String objType, String vdType) {
        if (objType.equalsIgnoreCase("snapshot")) {
            if (vdType.equalsIgnoreCase("fully_allocated_snapshot")) {
                return StorageVolumeType.SNAPSHOT_FULLY_ALLOCATED;
            }
            else {
                // Any snapshot whose vdType is not fully_allocated_snapshot, including unknown
                // vdType text, is treated as space-efficient.
                return StorageVolumeType.SNAPSHOT_SPACE_EFFICIENT;
            }
        }
        else if (objType.equalsIgnoreCase("container") || vdType.equalsIgnoreCase("container")) {
            // A container is recognized from either argument, so a virtualdisk object whose vdType
            // is container is returned here and never reaches the ORIGINAL case.
            return StorageVolumeType.EVA_CONTAINER;
        }
        else if (objType.equalsIgnoreCase("virtualdisk")) {
            return StorageVolumeType.ORIGINAL;
        }
        else if (objType.equalsIgnoreCase("mirrorclone")) {
            return StorageVolumeType.MIRROR_CLONE;
        }
        return StorageVolumeType.UNKNOWN;
    }

    /**
     * Maps a disk type string, ignoring case, to a drive type; unrecognized text gives UNKNOWN and
     * a null argument throws NullPointerException.
     */
    public static StorageDiskDriveType calcDDType(String diskType) {
        if (diskType.equalsIgnoreCase("fibre_channel_disk")) {
            return StorageDiskDriveType.FIBRE;
        } else if (diskType.equalsIgnoreCase("no_node")) {
            return StorageDiskDriveType.NO_NODE;
        } else if (diskType.equalsIgnoreCase("fusion_nsc")) {
            return StorageDiskDriveType.FUSION;
        }
        return StorageDiskDriveType.UNKNOWN;
    }

    /**
     * Derives a single object state from the server's state fields, taking the first rule that
     * matches: mirror-clone detail states, then the healthy branch (empty opState, good, or
     * operating_normally), then failure and transitional details, then attention details, and
     * finally a capacity and mask fallback. All string arguments must be non-null. Type strings
     * are compared ignoring case, most detail strings case-sensitively.
     */
    public static StorageObjectStateEnum calcSVState(String objType, String vdType, String sharing, String vdOpState, String vdOpStateDetail, String vdSecState, long reqCap, long allocatedCap, String pMask) {
        // For a mirrorclone vdType the detail string decides directly; an unmatched detail is not
        // returned here but drops through to the general checks below.
        if (vdType.equalsIgnoreCase("mirrorclone")) {
            if (vdOpStateDetail.equals("operating_normally")) {
                return StorageObjectStateEnum.NORMAL;
            }
            else if (vdOpStateDetail.equals("mirrorclone_synching")) {
                return StorageObjectStateEnum.MIRROR_SYNCHING;
            }
            else if (vdOpStateDetail.equals("mirrorclone_fractured")) {
                return StorageObjectStateEnum.MIRROR_SUSPENDED;
            }
            else if (vdOpStateDetail.equals("mirrorclone_fracturing")) {
                return StorageObjectStateEnum.MIRROR_FRACTURING;
            }
            else if (vdOpStateDetail.startsWith("restore_in_progress")) {
                return StorageObjectStateEnum.MIRROR_RESTORING;
            }
            else if (vdOpStateDetail.equals("mirrorclone_detaching")) {
                return StorageObjectStateEnum.MIRROR_DETACHING;
            }
            else if (vdOpStateDetail.equals("mirrorclone_attaching")) {
                return StorageObjectStateEnum.MIRROR_ATTACHING;
            }
        }
        // An empty opState counts as healthy. This branch can end without returning, for example a
        // virtualdisk whose vdType is neither original, mirrorclone nor snapclone_in_progress;
        // such input continues to the fallback at the end of the method.
        if (vdOpState.length() < 1 || vdOpState.equals("good") || vdOpStateDetail.equals("operating_normally")) {

            if (objType.equalsIgnoreCase("container") || vdType.equalsIgnoreCase("container")) {
                return StorageObjectStateEnum.NORMAL;
            }
            else if (objType.equalsIgnoreCase("snapshot")) {
                // Only the two allocated snapshot types are inspected further; any other snapshot
                // vdType is reported as CONSTRUCTING. Within them an active snapclone wins over a
                // dr_blocked mask, which is searched as a substring.
                if (vdType.equalsIgnoreCase("fully_allocated_snapshot") || vdType.equalsIgnoreCase("demand_allocated_snapshot")) {
                    if (sharing.equalsIgnoreCase("snapclone_in_progress")) {
                        return StorageObjectStateEnum.COPYING;
                    } else if (pMask.indexOf("dr_blocked") >= 0) {
                        return StorageObjectStateEnum.BLOCKED;
                    } else {
                        return StorageObjectStateEnum.NORMAL;
                    }
                }
                else {
                    return StorageObjectStateEnum.CONSTRUCTING;
                }
            }
            else if (objType.equalsIgnoreCase("virtualdisk")) {
                // Priority for an ordinary or mirror-clone disk: snapclone source, then
                // write-cache transition, then incomplete allocation, then any mask containing
                // blocked. Example: empty sharing and secState with reqCap 200 and allocatedCap
                // 100 gives ALLOCATING even if pMask also contains blocked.
                if (vdType.equalsIgnoreCase("original") || vdType.equalsIgnoreCase("mirrorclone")) {
                    if (sharing.equalsIgnoreCase("snapclone_source")) {
                        return StorageObjectStateEnum.COPYING;
                    } else if (vdSecState.equalsIgnoreCase("write_cache_writethrough_transition_in_progress")) {
                        return StorageObjectStateEnum.CACHE_FLUSHING;
                    } else if (reqCap > allocatedCap) {
                        return StorageObjectStateEnum.ALLOCATING;
                    } else if (pMask.indexOf("blocked") >= 0) {
                        return StorageObjectStateEnum.BLOCKED;
                    } else {
                        return StorageObjectStateEnum.NORMAL;
                    }
                }
                else if (vdType.equalsIgnoreCase("snapclone_in_progress")) {
                    return StorageObjectStateEnum.CONSTRUCTING;
                }
            }
            else if (vdType.equalsIgnoreCase("snapclone_in_progress")) {
                return StorageObjectStateEnum.CONSTRUCTING;
            }
        }
        else if (vdOpState.equals("failed")) {
            // The failure and transitional details below are reached only when opState is not
            // empty or good and the detail is not operating_normally; several distinct details
            // collapse into FAILED.
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("inaccessible")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("data_lost_restoration_in_progress")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("data_lost_restoration_was_stalled")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("failed")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("creation_in_progress")) {
            return StorageObjectStateEnum.CONSTRUCTING;
        }
        else if (vdOpStateDetail.equals("innoperative_overcommit")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("deletion_in_progress")) {
            return StorageObjectStateEnum.DELETING;
        }
        else if (vdOpStateDetail.equals("capacity_change_in_progress")) {
            // temporal state
            if (objType.equalsIgnoreCase("snapshot")
                || reqCap <= allocatedCap) {
                // While capacity is changing a snapshot is always NORMAL; any other object is
                // NORMAL only once allocatedCap has reached reqCap. Example: reqCap 100 with
                // allocatedCap 100 gives NORMAL, reqCap 100 with allocatedCap 80 gives ALLOCATING.
                return StorageObjectStateEnum.NORMAL;
            } else {
                return StorageObjectStateEnum.ALLOCATING;
            }
        }
        else if (vdOpStateDetail.equals("inoperative_device_data_lost")) {
            return StorageObjectStateEnum.FAILED;
        }
        else if (vdOpStateDetail.equals("capacity_reservation_in_progress")) {
            // temporal state
            if (objType.equalsIgnoreCase("snapshot")
                || reqCap <= allocatedCap) {
                // Same capacity rule as the capacity-change case above, applied while capacity is
                // being reserved.
                return StorageObjectStateEnum.NORMAL;
            } else {
                return StorageObjectStateEnum.ALLOCATING;
            }
        }
        else if (vdOpStateDetail.equals("capacity_unreservation_in_progress")) {
            // temporal state
            return StorageObjectStateEnum.NORMAL;
        }
        else if (vdOpState.equals("attention")) {
            // Temporal state
            if (vdOpStateDetail.equalsIgnoreCase("snap_deletion_in_progress")) {
                // attention is only consulted after every specific detail above failed to match;
                // its known details map to transitional states and any other detail under
                // attention gives DEGRADED.
                return StorageObjectStateEnum.DELETING;
            }
            else if (vdOpStateDetail.equalsIgnoreCase("attach_snapclone_in_progress")) {
                return StorageObjectStateEnum.ATTACHING;
            }
            else if (vdOpStateDetail.equalsIgnoreCase("attach_snapshot_in_progress")) {
                return StorageObjectStateEnum.ATTACHING;
            }
            else if (vdOpStateDetail.equalsIgnoreCase("clear_container_in_progress")) {
                return StorageObjectStateEnum.CLEARING;
            }
            else if (vdOpStateDetail.equals("creation_in_progress")) {
                return StorageObjectStateEnum.UNINITIALIZED;
            }
            return StorageObjectStateEnum.DEGRADED;
        }

        // Fallback for states not matched above
        if (!objType.equalsIgnoreCase("snapshot")
            && reqCap > allocatedCap) {
            // Reached by any combination not returned above, including the healthy branch falling
            // through: incomplete allocation on a non-snapshot wins over a blocked mask, and
            // everything else is UNKNOWN.
            return StorageObjectStateEnum.ALLOCATING;
        }
        if (pMask.indexOf("blocked") >= 0) {
            // The search is a substring match, so a mask containing dr_blocked also counts as
            // blocked here.
            return StorageObjectStateEnum.BLOCKED;
        }
        return StorageObjectStateEnum.UNKNOWN;
    }


    /**
     * Maps a drive's state fields: empty or good opState, or operating_normally detail, gives
     * NORMAL; failed opState or one of three failure details gives FAILED; attention gives
     * DEGRADED; everything else UNKNOWN. Failure checks come before attention, so opState
     * attention with detail failed gives FAILED. Both arguments must be non-null because only a
     * length check guards empty values.
     */
    public static StorageObjectStateEnum calcDdState(
        String ddOpState, String ddOpStateDetail) {
        if (ddOpState.length() < 1 || ddOpState.equals("good") 
                || ddOpStateDetail.equals("operating_normally")) {
            return StorageObjectStateEnum.NORMAL;
        } else if (ddOpState.equals("failed")) {
            return StorageObjectStateEnum.FAILED;
        } else if (ddOpStateDetail.equals("inaccessible")) {
            return StorageObjectStateEnum.FAILED;
        } else if (ddOpStateDetail.equals("failed")) {
            return StorageObjectStateEnum.FAILED;
        } else if (ddOpStateDetail.equals("inoperative_device_data_lost")) {
            return StorageObjectStateEnum.FAILED;
        } else if (ddOpState.equals("attention")) {
            return StorageObjectStateEnum.DEGRADED;
        } else {
            return StorageObjectStateEnum.UNKNOWN;
        }
    }


    /**
     * Unlike the object mappings, null is accepted and, like an empty string, gives UNKNOWN. Each
     * listed string is matched exactly and case-sensitively to one fixed state; for example
     * not_redundant_ok gives DEGRADED despite its ok suffix, and initialized_ok gives NORMAL like
     * good. Any unlisted string gives UNKNOWN.
     */
    public static StorageSystemStateEnum calcSSState(
        String ssOpState) {
        if (ssOpState == null || ssOpState.length() < 1) {
            return StorageSystemStateEnum.UNKNOWN;
        } else if (ssOpState.equals("good")) {
            return StorageSystemStateEnum.NORMAL;
        } else if (ssOpState.equals("attention")) {
            return StorageSystemStateEnum.DEGRADED;
        } else if (ssOpState.equals("failed")) {
            return StorageSystemStateEnum.FAILED;
        } else if (ssOpState.equals("initialized_ok")) {
            return StorageSystemStateEnum.NORMAL;
        } else if (ssOpState.equals("managed_by_other_agent")) {
            return StorageSystemStateEnum.UNMANAGED;
        } else if (ssOpState.equals("not_redundant_ok")) {
            return StorageSystemStateEnum.DEGRADED;
        } else if (ssOpState.equals("not_redundant_attention")) {
            return StorageSystemStateEnum.DEGRADED;
        } else if (ssOpState.equals("not_redundant_failed")) {
            return StorageSystemStateEnum.FAILED;
        } else if (ssOpState.equals("unititialized_ok")) {
            return StorageSystemStateEnum.EVA_UNINITIALIZED;
        } else if (ssOpState.equals("unititialized_attention")) {
            return StorageSystemStateEnum.EVA_UNINITIALIZED;
        } else if (ssOpState.equals("unititialized_failed")) {
            return StorageSystemStateEnum.EVA_UNINITIALIZED;
        } else {
            return StorageSystemStateEnum.UNKNOWN;
        }
    }

    /**
     * pMask is checked first and must equal dr_blocked ignoring case, so BLOCKED overrides any
     * opState. A mask holding other text beside dr_blocked does not match here, unlike the
     * substring checks in calcSVState. Both arguments may be null.
     */
    public static StorageObjectStateEnum calcDrState(
        String ssOpState, String pMask) {

        if (pMask != null && pMask.equalsIgnoreCase("dr_blocked")) {
            return StorageObjectStateEnum.BLOCKED;
        } else if (ssOpState == null || ssOpState.length() < 1) {
            return StorageObjectStateEnum.UNKNOWN;
        } else if (ssOpState.equals("good")) {
            return StorageObjectStateEnum.NORMAL;
        } else if (ssOpState.equals("attention")) {
            return StorageObjectStateEnum.DEGRADED;
        } else if (ssOpState.equals("failed")) {
            return StorageObjectStateEnum.FAILED;
        } else {
            return StorageObjectStateEnum.UNKNOWN;
        }
    }

    /**
      * Extract the hexadecimal result code from the last Result element of a response.
      * @return The result code, or -1 if none was found.
      */
    public static int getResultCode(String SOAPResponse) {
        // Starts at -1 so that a response without a usable Result element returns -1.
        int code = -1;
        // lastIndexOf is used for both tags so that only the final Result in the response is read.
        int codeStart = SOAPResponse.lastIndexOf("<Result>");
        int codeEnd = SOAPResponse.lastIndexOf("</Result>");
        // codeStart > 0 rather than >= 0 also rejects a Result tag at position zero; a missing tag
        // gives -1 and fails the same test.
        if (codeEnd > codeStart && codeStart > 0) {
            // Searches back from the closing Result tag for the last </code>, then back again for
            // the nearest '>' before it, which ends the opening code tag. If no </code> exists
            // both searches return -1 and the method returns -1.
            codeEnd = SOAPResponse.lastIndexOf("</code>", codeEnd);
            codeStart = SOAPResponse.lastIndexOf('>', codeEnd);
            if (codeEnd > codeStart && codeStart > 0) {
                // Skip the '>' and the two character hex prefix
                String codeStr = SOAPResponse.substring(codeStart + 3, codeEnd);
                // Example: a response ending in <Result><code>0x1A</code></Result> gives codeStart
                // at the '>' of <code>, the substring 1A, and a result of 26. Text that is not
                // valid hex makes parseInt throw NumberFormatException, which is not caught here.
                code = Integer.parseInt(codeStr, 16);
            }
        }
        return code;
    }


    /**
      * Generate a SOAP message payload for the enumerateStorageCells command.
      */ 
    public static String getEnumerateStorageCellRequest() { 
        // Body for listing storage cells; it sends a fixed literal scellid rather than a
        // caller-supplied one. Like every get...Request builder that returns only a Body element,
        // its result still has to go through getSOAPRequest before it can be sent.
        return new String("<Body>" +
                "<NsaServerOperation>" +
                        "<getobjectlist><scellid>0000000000000000000000000000000000000000</scellid>" +
                            "<objecttype>storagecell</objecttype>" +
                        "</getobjectlist>" +
                "</NsaServerOperation>" +
                "</Body>");
    }

    /**
      * Generate a SOAP message payload for the getsysteminfo command.
      */ 
    public static String getSystemInfoRequest() { 
        // Parameterless body with the empty getsysteminfo element.
        return new String("<Body>" +
                "<NsaServerOperation>" +
                        "<getsysteminfo/>" +
                "</NsaServerOperation>" +
                "</Body>");
    }

    /**
      * Generate a SOAP message payload for the StorageCellProperties command.
      * @param hsvId The target StorageCell HSV Id.
      */
    public static String getStorageCellPropertiesRequest(final String hsvId) {
        // The same hsvId is sent as both cell id and object id because the object being read is
        // the cell itself. Ids here and in the other builders are inserted as raw text with no
        // escaping, so they must not contain XML markup.
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + hsvId + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>storagecell</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }


    /**
      * Generate a SOAP message payload for the FastStorageCellProperties command.
      */
    public static String getFastStorageCellPropertiesRequest(final WWN64 ssWwn) {
        // Addresses the cell by its WWN string rather than its HSV id, unlike
        // getStorageCellPropertiesRequest; ssWwn must be non-null.
        return new String("<Body>" +
           "<NsaServerOperation>" +
             "<fastscellproperties>" +
               "<scellwwn>" + ssWwn.toString() + "</scellwwn>" +
             "</fastscellproperties>" + 
          "</NsaServerOperation>" +
          "</Body>");
    }


    /**
      * Generate a SOAP message for the StorageCellPerformanceData command.
      * @param bss The target StorageCell.
      */
    public static String getStorageCellPerformanceDataRequest(
        BorgConnection connection,
        BorgStorageSystem bss)
    throws BadConnection {
        // Unlike the Body builders, this returns a complete HTTP request ready to send.
        StringBuffer reqPl = new StringBuffer();
        // A protocol value of 3 or lower gets the legacy Get message, hand-escaped with entities
        // and wrapped in its own outer SOAP envelope, then passed straight to
        // getSOAPRequestWithHeader. That path skips getSOAPRequest, so no swapi Header, trace or
        // validation settings are sent.
        if (bss.getCvInstance().getBorgProtocol().getValue() <= 3) {
            reqPl.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            reqPl.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
            reqPl.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
            reqPl.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            reqPl.append("<soap:Body>");
            reqPl.append("<m:executeTextTransport xmlns:m=\"urn:HP-StorageWorks:BridgeXMLInterface.v3\">");
            reqPl.append("<xmlPayload>&lt;SOAP:Envelope xmlns:SOAP=\"furn:schemas-xmlsoap-org:soap.v1\"&gt;");
            reqPl.append("&lt;SOAP:Body=compaq-sanworks:swapi.v1&gt;");
            reqPl.append("&lt;m:Get xmlns:m=\"BORG-URI\"&gt;");
            reqPl.append("&lt;ID xsd:type=\"string\"&gt;&lt;/ID&gt;");
            reqPl.append("&lt;ElementID xsd:type=\"string\"&gt;" + bss.getHsvId() + "&lt;/ElementID&gt;");
            reqPl.append("&lt;Type xsd:type=\"string\"&gt;ControllerData&lt;/Type&gt;");
            reqPl.append("&lt;DataType xsd:type=\"string\"&gt;PerformanceData&lt;/DataType&gt;");
            reqPl.append("&lt;/m:Get&gt;");
            reqPl.append("&lt;/SOAP:Body&gt;");
            reqPl.append("&lt;/SOAP:Envelope&gt;");
            reqPl.append("</xmlPayload>");
            reqPl.append("</m:executeTextTransport>");
            reqPl.append("</soap:Body>");
            reqPl.append("</soap:Envelope>");
            return (
                BorgMessages.getSOAPRequestWithHeader(reqPl.toString(), connection)
            );
        }
        // Newer protocols ask for getcontrollerdata of type performance through getSOAPRequest,
        // always with validation disabled and with the logger's level reused as the debug level,
        // so a log level of 6 or more also requests fulldebug tracing.
        reqPl.append("<Body><NsaServerOperation>");
        reqPl.append("<getcontrollerdata>");
        reqPl.append("<scellid>" + bss.getHsvId() + "</scellid>");
        reqPl.append("<controllerdatatype>performance</controllerdatatype>");
        reqPl.append("</getcontrollerdata>");
        reqPl.append("</NsaServerOperation></Body>");
        String SOAPRequest = getSOAPRequest(reqPl.toString(), connection, true,
            connection.getLogger().getLogLevel());
        return SOAPRequest;
    }

    /**
      * Generate a SOAP message for the StorageCellGeometryData command.
      * @param bss The target StorageCell.
      */
    public static String getStorageCellGeometryDataRequest(
        BorgConnection connection,
        BorgStorageSystem bss)
    throws BadConnection {

        StringBuffer reqPl = new StringBuffer();
        // Same protocol split as the performance request; the two differ only in the data type
        // requested, GeometryData on the legacy path and geometry on the newer one.
        if (bss.getCvInstance().getBorgProtocol().getValue() <= 3) {
            reqPl.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            reqPl.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
            reqPl.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
            reqPl.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            reqPl.append("<soap:Body>");
            reqPl.append("<m:executeTextTransport xmlns:m=\"urn:HP-StorageWorks:BridgeXMLInterface.v3\">");
            reqPl.append("<xmlPayload>&lt;SOAP:Envelope xmlns:SOAP=\"furn:schemas-xmlsoap-org:soap.v1\"&gt;");
            reqPl.append("&lt;SOAP:Body=compaq-sanworks:swapi.v1&gt;");
            reqPl.append("&lt;m:Get xmlns:m=\"BORG-URI\"&gt;");
            reqPl.append("&lt;ID xsd:type=\"string\"&gt;&lt;/ID&gt;");
            reqPl.append("&lt;ElementID xsd:type=\"string\"&gt;" + bss.getHsvId() + "&lt;/ElementID&gt;");
            reqPl.append("&lt;Type xsd:type=\"string\"&gt;ControllerData&lt;/Type&gt;");
            reqPl.append("&lt;DataType xsd:type=\"string\"&gt;GeometryData&lt;/DataType&gt;");
            reqPl.append("&lt;/m:Get&gt;");
            reqPl.append("&lt;/SOAP:Body&gt;");
            reqPl.append("&lt;/SOAP:Envelope&gt;");
            reqPl.append("</xmlPayload>");
            reqPl.append("</m:executeTextTransport>");
            reqPl.append("</soap:Body>");
            reqPl.append("</soap:Envelope>");
            return (BorgMessages.getSOAPRequestWithHeader(
                reqPl.toString(), 
                connection));
        }
        reqPl.append("<Body><NsaServerOperation>");
        reqPl.append("<getcontrollerdata>");
        reqPl.append("<scellid>" + bss.getHsvId() + "</scellid>");
        reqPl.append("<controllerdatatype>geometry</controllerdatatype>");
        reqPl.append("</getcontrollerdata>");
        reqPl.append("</NsaServerOperation></Body>");
        String SOAPRequest = getSOAPRequest(reqPl.toString(), connection, true,
            connection.getLogger().getLogLevel());
        return SOAPRequest;
    }

    /**
      * Generate a SOAP message payload for the LicenseInfo command.
    */ 
    public static String getLicenseInfoRequest() { 
        return new String("<Body>" +
                    "<NsaServerOperation>" +
                        "<getlicenseinfo/>" +
                "</NsaServerOperation>" +
                "</Body>");
    }


    /**
      * Generate a SOAP message payload for the ArrayLicenseInfo command.
    */ 
    public static String getArrayLicenseInfoRequest(final String storageCellId) { 
        // The storage cell id selects which array's licence data is requested.
        return new String("<Body>" +
                    "<NsaServerOperation>" +
                        "<getarraylicenseinfo>" + 
                            "<scellid>" + storageCellId + "</scellid>" +
                        "</getarraylicenseinfo>" +
                "</NsaServerOperation>" +
                "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateStorageControllers command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateControllersRequest(
        final String storageCellId
    )
    {
        // Sends getobjectlistfull for controllers; getEnumerateControllerRequest below sends the
        // same object type with getobjectlist instead.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>controller</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateStorageVolumes command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateStorageVolumesFullRequest(
        final String storageCellId) {
        // The full and plain volume list builders differ only in the operation element,
        // getobjectlistfull versus getobjectlist.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>virtualdisk</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateStorageVolumes command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateStorageVolumesRequest(
        final String storageCellId) {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>virtualdisk</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getEnumerateDiskRequest(
        final String storageCellId
    )
    {
        // This and the following list builders for disks, disk shelves, controller shelves,
        // cabinets and controllers share one template and differ only in the objecttype text.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>disk</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getEnumerateDiskShelfRequest(
        final String storageCellId
    )
    {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>diskshelf</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getEnumerateControllerShelfRequest(
        final String storageCellId
    )
    {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>controllershelf</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getEnumerateCabinetRequest(
        final String storageCellId
    )
    {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>cabinet</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getEnumerateControllerRequest(
        final String storageCellId
    )
    {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>controller</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateFolders command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateFoldersRequest(
        final String storageCellId
    )
    {
        // Folders are listed with getobjectlistfull, as are controllers, volumes in the full
        // variant, pools and hosts in the full variant.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>folder</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the StorageVolumeProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target StorageVolume HSV Id.
      */
    public static String getStorageVolumePropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        // Property builders take the cell id from bss, which must be non-null, and the object id
        // from hsvId; only the objecttype text differs between them.
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>virtualdisk</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the DiskProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target disk HSV Id.
      */
    public static String getDiskPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>disk</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the DiskShelfProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target disk shelf HSV Id.
      */
    public static String getDiskShelfPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>diskshelf</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the ControllerShelfProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target controller shelf HSV Id.
      */
    public static String getControllerShelfPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>controllershelf</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the CabinetProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target cabinet HSV Id.
      */
    public static String getCabinetRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>cabinet</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the ControllerProperties command.
      * @param bss The target StorageCell.
      * @param hsvId The target controller HSV Id.
      */
    public static String getControllerRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>controller</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateStoragePools command.
      * @param storageCellId The Storage Cell Id
      */ 
    public static String getEnumerateStoragePoolsRequest( 
        final String storageCellId
    ) { 
        // Storage pools are requested under the objecttype diskgroup, which is also the name used
        // by the pool property, create and delete builders.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>diskgroup</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
       "</Body>");
    }

    public static String getStoragePoolPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>diskgroup</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    public static String getEnumerateDrmGroupsRequest(
        final String storageCellId
    ) { 
        // Plain and full DR group lists differ only in getobjectlist versus getobjectlistfull.
        return new String("<Body>" +
                    "<NsaServerOperation>" +
                         "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                            "<objecttype>drmgroup</objecttype>" +
                        "</getobjectlist>" +
                "</NsaServerOperation>" +
                "</Body>");
    }

    public static String getEnumerateDrmGroupsFullRequest(
        final String storageCellId
    ) { 
        return new String("<Body>" +
                    "<NsaServerOperation>" +
                         "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                            "<objecttype>drmgroup</objecttype>" +
                        "</getobjectlistfull>" +
                "</NsaServerOperation>" +
                "</Body>");
    }

    public static String getDrmGroupPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) { 
        return new String("<Body>" +
             "<NsaServerOperation>" +
                "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                      "<objectid>" + hsvId + "</objectid>" +
                      "<objecttype>drmgroup</objecttype>" +
                "</getproperties>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getDrmSynchronousWriteModeRequest(
        final String storageCellId, 
        final String drmGroupId,
        final boolean synchronous
    ) { 
        // The drmgroup setproperties builders share one shape: a fixed prefix naming cell and
        // group, one property element chosen by the boolean, then the closing tags.
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype>"
                );
        // true sends writemode synchronous and false sends asynchronous.
        if (synchronous) {
            req.append("<writemode>synchronous</writemode>");
        } else {
            req.append("<writemode>asynchronous</writemode>");
        }
        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }


    public static String getDrmAutoSuspendLinkDownModeRequest(
        final String storageCellId, 
        final String drmGroupId,
        final boolean enable
    ) { 
        // The opening linkdownautosuspend tag sits in the prefix and its closing tag in the
        // suffix, so the boolean only chooses the value text, enable or disable.
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype><linkdownautosuspend>"
                );
        if (enable) {
            req.append("enable");
        } else {
            req.append("disable");
        }
        req.append(
            "</linkdownautosuspend>" + 
                "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    public static String getDrmsuspendOnFailoverRequest(
        final String storageCellId, 
        final String drmGroupId,
        final boolean suspendOnFailover
    ) { 
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype>"
                );
        // true sends sitefailover suspend and false sends resume.
        if (suspendOnFailover) {
            req.append("<sitefailover>suspend</sitefailover>");
        } else {
            req.append("<sitefailover>resume</sitefailover>");
        }
        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }


    public static String getDrmReadOnlyModeRequest(
        final String storageCellId, 
        final String drmGroupId,
        final boolean readonly
    ) { 
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype>"
                );
        // false sends accessmode disable, the same value getDrmNoReadModeRequest sends for false,
        // so both builders produce identical bodies when their flag is false.
        if (readonly) {
            req.append("<accessmode>readonly</accessmode>");
        } else {
            req.append("<accessmode>disable</accessmode>");
        }
        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    public static String getDrmNoReadModeRequest(
        final String storageCellId, 
        final String drmGroupId,
        final boolean noread
    ) { 
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype>"
                );
        // true sends accessmode presentonly.
        if (noread) {
            req.append("<accessmode>presentonly</accessmode>");
        } else {
            req.append("<accessmode>disable</accessmode>");
        }
        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    /**
      * Generate a SOAP message payload for the enumeratePresentations command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumeratePresentationsFullRequest(
        final String storageCellId) {
        // Presentations are listed under the objecttype presentedunit, which the present and
        // unpresent builders also use.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>presentedunit</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumeratePresentations command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumeratePresentationsRequest(
        final String storageCellId) {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>presentedunit</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getStoragePresentationPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>presentedunit</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateHostsFull command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateHostsFullRequest(
        final String storageCellId) {
        // Host list in full form; getEnumerateHostsRequest below is the plain getobjectlist form.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlistfull><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>host</objecttype>" +
                    "</getobjectlistfull>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the enumerateHosts command.
      * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
      */ 
    public static String getEnumerateHostsRequest(
        final String storageCellId
    ) {
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<getobjectlist><scellid>" + storageCellId + "</scellid>" +
                        "<objecttype>host</objecttype>" +
                    "</getobjectlist>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    public static String getHostPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>host</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    public static String getFolderPropertiesRequest(
        BorgStorageSystem bss, 
        String hsvId
    ) {
        return new String("<Body>" +
           "<NsaServerOperation>" +
              "<getproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + hsvId + "</objectid>" +
                        "<objecttype>folder</objecttype>" +
              "</getproperties>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    public static String getDeleteStorageVolumeRequest(
        final String storageCellId, 
        final String virtualDiskId) {
        // Volume deletion always asks for asynchronous mode; the other delete builders send no
        // deletionmode element.
        return new String("<Body>" +
            "<NsaServerOperation>" +
                    "<deleteobject><scellid>" + storageCellId + "</scellid>" +
                        "<objectid>" + virtualDiskId + "</objectid>" +
                        "<objecttype>virtualdisk</objecttype>" + 
                        "<deletionmode>asynchronous</deletionmode>" +
             "</deleteobject>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

    /**
      * Generate a SOAP message payload for the FastFailover command.
      * @param borgDrmGroups The Drmgroups to failover
      */
    public static String getFastFailoverRequest(
        List borgDrmGroups
    ) {
        // Builds one fastfailoverelement per group; an empty list yields an empty fastfailover
        // element. Every list element must be a BorgDrmGroup or the cast throws
        // ClassCastException.
        StringBuffer req =  new StringBuffer(
                        "<Body>" +
                          "<NsaServerOperation>" +
                            "<fastfailover>");

        // Add each drmgroup to failover elements entry
        Iterator it = borgDrmGroups.iterator();
        while (it.hasNext()) {
            BorgDrmGroup bdrm = (BorgDrmGroup) it.next();
            // Each element pairs the group's cell WWN, read from its myStorageSystem field, with
            // the group's hex uid, so groups on different cells can be combined in one request.
            req.append("<fastfailoverelement>" + 
                         "<scellwwn>" + 
                             bdrm.myStorageSystem.getWwn().toString() + 
                         "</scellwwn>" +
                         "<drmhexuid>" + 
                             bdrm.getHexUid() +
                         "</drmhexuid>" +
                        "</fastfailoverelement>");
        }
        req.append("</fastfailover>" +
                       "</NsaServerOperation>" +
                   "</Body>");
        return req.toString();
    }

    /**
      * Generate a SOAP message payload for the FastFailover command.
      */
    public static String getFastFailoverRequest(
        final WWN64 ssWwn,
        final List csHIds
    ) {
        // Overload for groups on one cell: the same ssWwn is repeated in every element, and csHIds
        // must hold Strings or the cast throws ClassCastException.
        StringBuffer req =  new StringBuffer(
                        "<Body>" +
                          "<NsaServerOperation>" +
                            "<fastfailover>");

        // Add each drmgroup to failover elements entry
        Iterator it = csHIds.iterator();
        while (it.hasNext()) {
            String hexUid = (String) it.next();
            req.append(
                "<fastfailoverelement>" + 
                    "<scellwwn>" + 
                             ssWwn.toString() + 
                    "</scellwwn>" +
                    "<drmhexuid>" + 
                        hexUid +
                    "</drmhexuid>" +
                "</fastfailoverelement>");
        }
        req.append("</fastfailover>" +
                       "</NsaServerOperation>" +
                   "</Body>");
        return req.toString();
    }


    /**
      * Generate a SOAP message payload for the FastDrProperties command.
      */
    public static String getEvaFastDrPropertiesRequest(
        final WWN64 ssWwn,
        final String csHId
    ) {
        // Single-group form of the fast request: one WWN and one hex uid, with no list handling.
        StringBuffer req =  new StringBuffer(
                        "<Body>" +
                          "<NsaServerOperation>" +
                            "<fastdrproperties>");

        req.append("<scellwwn>" + 
			ssWwn.toString() + 
                    "</scellwwn>");
        req.append("<drmhexuid>" + 
			csHId + 
                    "</drmhexuid>");
        req.append("</fastdrproperties>" +
                       "</NsaServerOperation>" +
                   "</Body>");
        return req.toString();
    }

    public static String getSnapshotRequest(
        CopyType ct,
        BorgStorageSystem bss,
        BorgStorageVolume bsv,
        String snapshotName,
        String osUnitId
    ) {
        // objectid is the source volume, so the snapshot is taken of bsv on the cell bss.
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<createobject><scellid>" + bss.getHsvId() + "</scellid>" +
                    "<objectid>" + bsv.getHsvId() + "</objectid>" +
                    "<objecttype>snapshot</objecttype>"
        );
        // A null or empty name sends a fixed placeholder text as the object name rather than
        // omitting the element.
        if (snapshotName == null || snapshotName.length() < 1) {
            req.append("<objectname>"+"==Current date-time==</objectname>");
        } else {
            req.append("<objectname>" + snapshotName + "</objectname>");
        }

        // Exactly five copy types request fullyallocated; every other copy type requests ondemand.
        // ct must be non-null.
        if (ct.equals(CopyType.SNAPSHOT_DEFAULT)  
                || ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED) 
                || ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID0) 
                || ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID1) 
                || ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED_TO_VRAID5)) { 
            req.append("<allocationpolicy>fullyallocated</allocationpolicy>");
        }
        else {
            req.append("<allocationpolicy>ondemand</allocationpolicy>");
        }
        req.append("<osunitid>");
        // A null osUnitId is sent as 0, while an empty string is sent as an empty element.
        if (osUnitId == null) {
            req.append("0");
        } else {
            req.append(osUnitId);
        }
        req.append("</osunitid>");
        // targetredundancy is sent only for protocol value 2 or higher; it starts from bsv's own
        // level and can be forced by the copy type, as worked out in getRedundancyString.
        if (bss.getCvInstance().getBorgProtocol().getValue() >= 2) {
            String rls = getRedundancyString(RaidLevel.SAME, bsv, ct);
            req.append("<targetredundancy>" + rls + "</targetredundancy>");
        }
        req.append(
                    "</createobject>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }


    public static String getSnapcloneRequest(
        BorgStorageSystem bss,
        BorgStorageVolume bsv,
        StoragePoolId spid,
        String snapcloneName,
        String osUnitId,
        CopyType ct,
        boolean synchronous
    ) {
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<createobject><scellid>" + bss.getHsvId() + "</scellid>" +
                    "<objectid>" + bsv.getHsvId() + "</objectid>" +
                    "<objecttype>snapclone</objecttype>"
        );
        if (snapcloneName == null || snapcloneName.length() < 1) {
            // With no name supplied the clone is named after the parent: leading slashes of either
            // kind are stripped, then the rest is cut at the first backslash and then at the first
            // forward slash. Example: /vol1/ACTIVE becomes vol1/ACTIVE, then vol1, giving Copy of
            // vol1. bsv's name must be non-null.
            String name = bsv.getName();
            // Strip backslash and forward slash from beginning of parent name
            while ((name.indexOf('\\') == 0) || (name.indexOf('/') == 0)) {
                name = name.substring(1);
            }
            // Cut the parent name at the first remaining backslash or forward slash
            if (name.indexOf('\\') > 0) {
                name = name.substring(0, name.indexOf('\\'));
            }
            if (name.indexOf('/') > 0) {
                name = name.substring(0, name.indexOf('/'));
            }
            String cloneName = "Copy of " + name;
            req.append("<objectname>" + cloneName + "</objectname>");
        } else {
            req.append("<objectname>" + snapcloneName + "</objectname>");
        }
        // spid chooses the disk group that receives the clone and must be non-null.
        req.append("<diskgroupid>" + spid.getId() + "</diskgroupid>");
        req.append("<osunitid>");
        if (osUnitId == null) {
            req.append("0");
        } else {
            req.append(osUnitId);
        }
        req.append("</osunitid>");
        // synchronous chooses the creationmode text; the snapshot builder sends no creationmode at
        // all.
        if (synchronous) {
            req.append("<creationmode>synchronous</creationmode>");
        } else {
            req.append("<creationmode>asynchronous</creationmode>");
        }

        // Protocol value 2 or higher adds the redundancy element and an attachcontainerid holding
        // a fixed literal id; lower protocol values send neither.
        if (bss.getCvInstance().getBorgProtocol().getValue() >= 2) {
            String rls = getRedundancyString(RaidLevel.SAME, bsv, ct);
            req.append("<targetredundancy>" + rls + "</targetredundancy>");
            req.append("<attachcontainerid>0000000000000000000000000000000000000000</attachcontainerid>");
        }

        req.append("</createobject>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    public static String getCreateDrmGroupRequest(
        final String drgRootFolderHsvId, 
        final String drmGroupName, 
        final BorgStorageVolume bsv,
        final BorgStoragePool logDiskSrcBsp,
        final BorgStoragePool logDiskDestBsp,
        final long maxLogDiskSizeMb,
        final StoragePoolId targetSpid,
        final String targetVolName,
        final RaidLevel raidLevel,
        final boolean linkDownAutoSuspend,
        final PreferredPortEnum prefPort,
        final BorgStorageSystem sBss,
        final BorgStorageSystem tBss
    ) { 
        // The group is created on the source cell sBss under the folder drgRootFolderHsvId, seeded
        // with volume bsv; tBss supplies the destination cell id and, together with sBss, decides
        // which optional elements are added.
        StringBuffer req = new StringBuffer(
            "<Body>" +
            "<NsaServerOperation>" +
            "<createobject><scellid>"+sBss.getHsvId()+"</scellid>" +
                "<objectid>"+drgRootFolderHsvId+"</objectid>" +
                "<objecttype>drmgroup</objecttype>"
                );

        // A null group name becomes SAL, while an empty string is sent unchanged.
        if (drmGroupName == null)
            {
                req.append("<objectname>SAL</objectname>");
            }
        else
            {
                req.append("<objectname>" + drmGroupName + "</objectname>");
            }

        req.append("<destscellid>" + tBss.getHsvId() + "</destscellid>");
        req.append("<virtualdiskid>" + bsv.getHsvId() + "</virtualdiskid>");

        // A missing or empty target volume name is sent as an empty element rather than being
        // omitted.
        if (targetVolName != null && targetVolName.length() >= 1) {
            req.append("<remotevirtualdiskname>" + targetVolName +  
            "</remotevirtualdiskname>");
        } else {
            req.append("<remotevirtualdiskname></remotevirtualdiskname>");
        }

        // This and each later optional element is added only when both arrays report the feature,
        // so if either side lacks it the element is dropped without error.
        if (sBss.arrayFeatureAvailable(
                StorageArrayFeatureEnum.REMOTE_REPLICATION_DESTINATION_VRAID) 
                && tBss.arrayFeatureAvailable(
               StorageArrayFeatureEnum.REMOTE_REPLICATION_DESTINATION_VRAID)
            ) {
            // No copy type is passed here, so raidLevel, resolved against bsv when it means same
            // as source, alone decides the level.
            String rls = getRedundancyString(raidLevel, bsv, null);
            req.append("<targetredundancy>" + rls + "</targetredundancy>");
        }

        // A null target pool is sent as a fixed literal id in place of a pool id.
        if (targetSpid != null) {
            req.append("<destdiskgroupid>" + targetSpid.getId() + 
                "</destdiskgroupid>");
        } else {
            req.append(
              "<destdiskgroupid>0000000000000000000000000000000000000000"+
                    "</destdiskgroupid>"
            );
        }

        if (sBss.arrayFeatureAvailable(
            StorageArrayFeatureEnum.REMOTE_REPLICATION_LOG_DISK_PLACEMENT)
             && tBss.arrayFeatureAvailable(
              StorageArrayFeatureEnum.REMOTE_REPLICATION_LOG_DISK_PLACEMENT)
            ) {
            // Null source or destination log pools are sent as the same fixed literal id used for
            // a missing target pool.
            if (logDiskSrcBsp != null) {
                req.append("<drmlogdiskgroupidsrc>" + 
                    logDiskSrcBsp.getHsvId() + "</drmlogdiskgroupidsrc>");
            } else {
                req.append(
                "<drmlogdiskgroupidsrc>0000000000000000000000000000000000000000"
                        + "</drmlogdiskgroupidsrc>"
                );
            }
            if (logDiskDestBsp != null) {
                req.append("<drmlogdiskgroupiddest>" + 
                    logDiskDestBsp.getHsvId() + "</drmlogdiskgroupiddest>");
            } else {
                req.append(
                "<drmlogdiskgroupiddest>0000000000000000000000000000000000000000"
                        + "</drmlogdiskgroupiddest>"
                );
            }
        }

        if (sBss.arrayFeatureAvailable(
           StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL)
             && tBss.arrayFeatureAvailable(
               StorageArrayFeatureEnum.REMOTE_REPLICATION_DYNAMIC_LOG_CONTROL)
            ) {
            // The size is sent as maxLogDiskSizeMb multiplied by 2048, so 100 becomes 204800; zero
            // or a negative value leaves the element out.
            if (maxLogDiskSizeMb > 0) {
                req.append(
               "<drmlogsize>" + Long.toString(maxLogDiskSizeMb * 2048) + 
                "</drmlogsize>");
            }
        }

        // Write mode, access mode and replication mode are fixed for a new group; the
        // setproperties builders above can change write and access mode afterwards.
        req.append(
                  "<writemode>synchronous</writemode>"
                );

        req.append("<accessmode>disable</accessmode>" +
            "<drmmode>source</drmmode>" +
            "<drcomments></drcomments>"
        );

        if (sBss.arrayFeatureAvailable(
           StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE)
             && tBss.arrayFeatureAvailable(
               StorageArrayFeatureEnum.REMOTE_REPLICATION_AUTO_SUSPEND_ON_DEST_WRITE_FAILURE)
            ) {
            if (linkDownAutoSuspend) {
                req.append("<linkdownautosuspend>enable" + 
                "</linkdownautosuspend>");
            } else {
                req.append("<linkdownautosuspend>disable" + 
                "</linkdownautosuspend>");
            }
        }

        if (sBss.arrayFeatureAvailable(
           StorageArrayFeatureEnum.REMOTE_REPLICATION_TUNNEL_SELECTION)
            && tBss.arrayFeatureAvailable(
              StorageArrayFeatureEnum.REMOTE_REPLICATION_TUNNEL_SELECTION)
           ) {
            // prefPort values 1 to 4 select hostport1 to hostport4; any other value, including 0,
            // sends none. prefPort must be non-null whenever both arrays report tunnel selection.
            switch(prefPort.getValue()) {
                case 1:
                    req.append("<preferredport>hostport1</preferredport>");
                    break;
                case 2:
                    req.append("<preferredport>hostport2</preferredport>");
                    break;
                case 3:
                    req.append("<preferredport>hostport3</preferredport>");
                    break;
                case 4:
                    req.append("<preferredport>hostport4</preferredport>");
                    break;
                default:
                    req.append("<preferredport>none</preferredport>");
                    break;
            }
        }

        req.append(
                    "</createobject>" +
                 "</NsaServerOperation>" +
                 "</Body>"
        );
        return req.toString();
    }

    public static String getCreateHostRequest(
        final String hostFolderHsvId, 
        final String hostName, 
        final String ipAddress, 
        final String ssHsvId,
        final FcPort hostPort
    ) {
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<createobject><scellid>" + ssHsvId + "</scellid>" +
                    "<objectid>" + hostFolderHsvId + "</objectid>" +
                    "<objecttype>host</objecttype>"
        );
        // A null host name becomes SAL; an empty string is sent unchanged.
        if (hostName == null) {
            req.append("<objectname>SAL</objectname>");
        } else {
            req.append("<objectname>" + hostName + "</objectname>");
        }
        // The host is always created with the fixed osmode and bitmask and empty comments.
        // hostPort must be non-null, and a null ipAddress would be written as the text null by
        // string concatenation.
        req.append(
            "<ipaddress>" + ipAddress + "</ipaddress>" +
            "<fcadapterportwwn>" + hostPort.getWwn().toString() + "</fcadapterportwwn>" +
            "<osmode>mswindows</osmode>" +
            "<osmodebitmask>0000000000000000</osmodebitmask>" +
            "<comments></comments>" +
                    "</createobject>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    public static String getCreateVdRequest(
        final BorgStorageSystem ss,
        final StorageVolumeType svt,
        final RaidLevel raidLevel,
        final String volName,
        final BorgStoragePool sp,
        final long capacityGb,
        final FolderId fid) {
        // Defaults to a fixed literal folder id; when fid is given its id must be a String,
        // otherwise the cast throws ClassCastException.
        String rootVdFolder = "0303030303030303030303030303030303030303";
        if (fid != null) {
            rootVdFolder = (String)fid.getId();
        }
        StringBuffer req = new StringBuffer(
            "<Body>" +
            "<NsaServerOperation>" +
            "<createobject><scellid>" + ss.getHsvId() + "</scellid>" +
            "<objectid>" + rootVdFolder + "</objectid>");
        // A container gets containercapacity and targetredundancy only; an ordinary disk gets
        // requestedcapacity, redundancy and a fixed set of cache, write-protect, unit id, path and
        // synchronous creation settings. capacityGb is sent unchanged in both cases, and any svt
        // other than EVA_CONTAINER takes the virtualdisk path.
        if (svt.equals(StorageVolumeType.EVA_CONTAINER)) {
            req.append("<objecttype>container</objecttype>");
            req.append("<objectname>" + volName + "</objectname>");
            req.append("<diskgroupid>" + sp.getHsvId() + "</diskgroupid>");
            req.append("<containercapacity>" + 
                Long.toString(capacityGb) + "</containercapacity>");
            // No source volume or copy type applies here, so a raidLevel that is not one of the
            // concrete levels resolves to default.
            String rls = getRedundancyString(raidLevel, null, null);
            req.append("<targetredundancy>" + rls + "</targetredundancy>");
        } else {
            req.append("<objecttype>virtualdisk</objecttype>");
            req.append("<objectname>" + volName + "</objectname>");
            req.append("<familycomments/>");
            req.append("<activecomments/>");
            req.append("<diskgroupid>" + sp.getHsvId() + "</diskgroupid>");
            req.append("<requestedcapacity>" + 
                Long.toString(capacityGb) + "</requestedcapacity>");
            String rls = getRedundancyString(raidLevel, null, null);
            req.append("<redundancy>" + rls + "</redundancy>");
            req.append("<mirrorcache>mirrored</mirrorcache>");
            req.append("<readcache>enable</readcache>");
            req.append("<writeprotect>disable</writeprotect>");
            req.append("<osunitid>100</osunitid>");
            req.append("<preferredpath>no_preference</preferredpath>");
            req.append("<creationmode>synchronous</creationmode>");
        }
        req.append("</createobject>" +
            "</NsaServerOperation>" +
            "</Body>");
        return req.toString();
    }

    public static String getVdChangeIntoConatinerRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv) {
        // Converts a disk to a container through the generic single-property builder, passing the
        // volume's short name, derived from its full name, as the property value.
        return(getSetPropertyChangeRequest(
            ss,
            "virtualdisk",
            sv.getHsvId(),
            "changeintocontainer",
            BorgStorageVolume.getNameFromObjectName(sv.getName())
        ));
    }
    public static String getVdChangeModeRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv,
        final StorageVolumeMode mode
    ) {
        // Each listed mode value is a single power of two and maps to one property and value pair
        // through getSetPropertyChangeRequest. Any value not listed returns the literal text
        // Unsupported mode change instead of a request body.
        switch (mode.getValue()) {
            case 1: // writeThrough:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "writecache",
                    "writethrough"
                ));
            case 2: // writeBack:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "writecache",
                    "writeback"
                ));
            case 4: // loadBalance:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "preferredpath",
                    "no_preference"
                ));
            case 8: // aFailover:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "preferredpath",
                    "a_failover"
                ));
            case 16: // aFailoverFailback:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "preferredpath",
                    "a_failover_failback"
                ));
            case 32: // bFailover:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "preferredpath",
                    "b_failover"
                ));
            case 64: // bFailoverFailback:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "preferredpath",
                    "b_failover_failback"
                ));
            case 128: // readCacheOn:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "readcache",
                    "enable"
                ));
            case 256: // readCacheOff:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "readcache",
                    "disable"
                ));
            case 512: // mirrorCacheOn:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "mirrorcache",
                    "mirrored"
                ));
            case 1024: // mirrorCacheOff:
                return(getSetPropertyChangeRequest(
                    ss,
                    "virtualdisk",
                    sv.getHsvId(),
                    "mirrorcache",
                    "notmirrored"
                ));
            default: 
                return("Unsupported mode change");
        }
    }
    public static String getReplicateToContainerRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv,
        final BorgStorageVolume container,
        final CopyType ct)
    {
        // objectid is the source volume sv, and attachcontainerid, added below, is the existing
        // container that receives the copy.
        StringBuffer req = new StringBuffer(
            "<Body>" +
            "<NsaServerOperation>" +
            "<createobject><scellid>" + ss.getHsvId() + "</scellid>" +
            "<objectid>" + sv.getHsvId() + "</objectid>");
        // Only SNAPSHOT_FULLY_ALLOCATED produces a snapshot; every other copy type produces a
        // snapclone. In both cases the object name comes from the container's short name.
        if (ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)) {
            req.append("<objecttype>snapshot</objecttype>");
            req.append("<objectname>" + BorgStorageVolume.getNameFromObjectName(container.getName()) + "</objectname>");
        } else {
            req.append("<objecttype>snapclone</objecttype>");
            req.append("<objectname>" + BorgStorageVolume.getNameFromObjectName(container.getName()) + "</objectname>");
        }
        req.append("<diskgroupid>" + container.getStoragePoolId().getId() + "</diskgroupid>");
        // Unit id, synchronous creation and vraid0 redundancy are fixed for this request whatever
        // ct is.
        req.append("<osunitid>6667</osunitid>");
        req.append("<creationmode>synchronous</creationmode>");
        req.append("<targetredundancy>vraid0</targetredundancy>");
        req.append("<attachcontainerid>" + container.getHsvId() + "</attachcontainerid>");
        req.append(
            "</createobject>" +
            "</NsaServerOperation>" +
            "</Body>");

        return req.toString();
    }

    public static String getMirrorToContainerRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv,
        final BorgStorageVolume container)
    {
        // Attaches a mirror clone of sv into container; the name is again taken from the
        // container, and no disk group, mode or redundancy is sent.
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" +
            "<createobject>");
        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<objectid>" + sv.getHsvId() + "</objectid>");
        req.append("<objecttype>mirrorclone</objecttype>");
        req.append("<objectname>" + BorgStorageVolume.getNameFromObjectName(container.getName()) + "</objectname>");
        req.append("<attachcontainerid>" + container.getHsvId() + "</attachcontainerid>");
        req.append("</createobject>" +
            "</NsaServerOperation>" +
            "</Body>");

        return(req.toString());
    }
    public static String getFractureMirrorRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv)
    {
        // The single-clone fracture, resync and detach builders differ only in the empty flag
        // element; getMultipleMirrorRequest sends the same three operations for many clones at
        // once.
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" +
            "<setproperties>");
        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<objectid>" + sv.getHsvId() + "</objectid>");
        req.append("<objecttype>virtualdisk</objecttype>");
        req.append("<fracturemirror/>");
        req.append("</setproperties>" +
            "</NsaServerOperation>" +
            "</Body>");

        return(req.toString());
    }
    public static String getResyncMirrorRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv)
    {
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" +
            "<setproperties>");
        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<objectid>" + sv.getHsvId() + "</objectid>");
        req.append("<objecttype>virtualdisk</objecttype>");
        req.append("<resyncmirror/>");
        req.append("</setproperties>" +
            "</NsaServerOperation>" +
            "</Body>");

        return(req.toString());
    }
    public static String getDetachMirrorRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume sv)
    {
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" +
            "<setproperties>");
        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<objectid>" + sv.getHsvId() + "</objectid>");
        req.append("<objecttype>virtualdisk</objecttype>");
        req.append("<detachmirror/>");
        req.append("</setproperties>" +
            "</NsaServerOperation>" +
            "</Body>");

        return(req.toString());
    }

    public static String getMultipleMirrorRequest(
        final BorgStorageSystem ss,
        final List clones,
        final MirrorMOpEnum operation
    ) {
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" + 
            "<multimirror>");

        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<operationtype>");
        // operation values 0, 1 and 2 select fracturemirror, resyncmirror and detachmirror; any
        // other value leaves the operationtype element empty.
        switch (operation.getValue()) { 
            case 0: // fracture
                req.append("fracturemirror");
                break; 
            case 1: // resync
                req.append("resyncmirror");
                break; 
            case 2: // detach
                req.append("detachmirror");
                break;
        }
        req.append("</operationtype>");

        Iterator cloneIt = clones.iterator();
        // Each clone adds one mirroritem with its HSV id; an empty list sends none, and elements
        // that are not BorgStorageVolume throw ClassCastException.
        while (cloneIt.hasNext()) { 
            BorgStorageVolume sv =  (BorgStorageVolume)cloneIt.next();
            req.append("<mirroritem><mirrorid>" + sv.getHsvId() + "</mirrorid></mirroritem>");
        }
        req.append(
            "</multimirror>" +
            "</NsaServerOperation>" +
            "</Body>"
        );
        return(req.toString());
    }
    public static String getRestoreRequest(
        final BorgStorageSystem ss,
        final BorgStorageVolume targ,
        final BorgStorageVolume replica,
        final boolean highPerf)
    {
        // targ is the volume whose data is restored and replica, sent as sourceid, the volume it
        // is restored from; the restore text is always normal.
        StringBuffer req = new StringBuffer("<Body>" +
            "<NsaServerOperation>" +
            "<setproperties>");
        req.append("<scellid>" + ss.getHsvId() + "</scellid>");
        req.append("<objectid>" + targ.getHsvId() + "</objectid>");
        req.append("<objecttype>virtualdisk</objecttype>");
        req.append("<restore>normal</restore>");
        req.append("<sourceid>" + replica.getHsvId() + "</sourceid>");
        req.append("</setproperties>" +
            "</NsaServerOperation>" +
            "</Body>");

        return(req.toString());
    }
    public static String getMultipleReplicateToContainerRequest(
        final BorgStorageSystem ss,
        final List svs,
        final List containers,
        final List cts,
        final boolean validate)
    {
        // Batches several copies to containers on one cell into a single multisnap request.
        StringBuffer req = new StringBuffer("<Body><NsaServerOperation><multisnap>" +
            "<scellid>" + ss.getHsvId() + "</scellid>");
        // The validate flag is sent, as yes or no, only when the array reports the non-validated
        // multisnap feature; otherwise it is ignored.
        if (ss.arrayFeatureAvailable(StorageArrayFeatureEnum.MULTISNAP_TO_CONTAINER_NON_VALIDATED)) {
            req.append("<paramvalidation>");
            if (validate) {
                req.append("yes");
            }
            else {
                req.append("no");
            }
            req.append("</paramvalidation>");
        }
        Iterator svIt = svs.iterator();
        Iterator cIt = containers.iterator();
        Iterator ctIt = cts.iterator();
        // The three lists are read in step and the loop stops at the shortest, so surplus entries
        // are dropped; for example three volumes with two containers produce two snapitems.
        while (svIt.hasNext() && cIt.hasNext() && ctIt.hasNext()) {
            BorgStorageVolume sv = (BorgStorageVolume)svIt.next();
            BorgStorageVolume container = (BorgStorageVolume)cIt.next();
            CopyType ct = (CopyType)ctIt.next();
            req.append("<snapitem>");
            req.append("<srcvdiskid>" + sv.getHsvId() + "</srcvdiskid>");
            req.append("<containerid>" + container.getHsvId() + "</containerid>");
            // Same rule as the single-copy builder: only SNAPSHOT_FULLY_ALLOCATED gives snapshot,
            // any other copy type gives snapclone.
            if (ct.equals(CopyType.SNAPSHOT_FULLY_ALLOCATED)) {
                req.append("<snapmode>snapshot</snapmode>");
            } else {
                req.append("<snapmode>snapclone</snapmode>");
            }
            req.append("<objectname>" + BorgStorageVolume.getNameFromObjectName(container.getName()) + "</objectname>");
            req.append("</snapitem>");
        }
        req.append("</multisnap>" +
            "</NsaServerOperation>" +
            "</Body>");
        return(req.toString());
    }

    /**
      * Generate a SOAP message payload for the deleteHost command.
      * @param storageCellId The Storage Cell Id
      */
    public static String getDeleteHostRequest(
        final String storageCellId, 
        final String hostId
    ) { 
        // Host deletion sends no deletionmode element, unlike volume deletion.
        return new String(
           "<Body>" +
             "<NsaServerOperation>" +
               "<deleteobject><scellid>" + storageCellId + "</scellid>" +
                        "<objectid>" + hostId + "</objectid>" +
                        "<objecttype>host</objecttype>" +
              "</deleteobject>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    /**
      * Generate a SOAP message payload for the deleteDrGroup command.
      * @param storageCellId The Storage Cell Id
      */
    public static String getDeleteDrGroupRequest(
        final String storageCellId, 
        final String drGroupId
    ) { 
        return new String(
           "<Body>" +
             "<NsaServerOperation>" +
               "<deleteobject><scellid>" + storageCellId + "</scellid>" +
                        "<objectid>" + drGroupId + "</objectid>" +
                        "<objecttype>drmgroup</objecttype>" +
              "</deleteobject>" +
          "</NsaServerOperation>" +
          "</Body>");
    }

    public static String getAddVdToDrmGroupRequest(
        final StorageObjectId drmGroupId,
        final BorgStorageSystem bss,
        final BorgStorageVolume bsv,
        final StoragePoolId targetSpid,
        final String targetVolName,
        final RaidLevel raidLevel
    ) { 
        // objectid here is the volume's StorageVolumeId string rather than its HSV id, and the
        // group id is likewise taken from drmGroupId's toString.
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + bss.getHsvId() + "</scellid>" +
                    "<objectid>" + bsv.getStorageVolumeId().toString() + "</objectid>" +
                    "<objecttype>virtualdisk</objecttype>" +
                    "<addtodrgroupid>" + drmGroupId.toString() + "</addtodrgroupid>"
        );

        // A missing or empty target volume name is sent as an empty element, as in
        // getCreateDrmGroupRequest.
        if (targetVolName != null && targetVolName.length() >= 1) {
            req.append("<remotevirtualdiskname>" + targetVolName + "</remotevirtualdiskname>");
        } else {
            req.append("<remotevirtualdiskname></remotevirtualdiskname>");
        }

        // Redundancy is gated by protocol value 2 or higher here, whereas getCreateDrmGroupRequest
        // gates it by an array feature on both cells.
        if (bss.getCvInstance().getBorgProtocol().getValue() >= 2) {
            String rls = getRedundancyString(raidLevel, bsv, null);
            req.append("<targetredundancy>" + rls + "</targetredundancy>");
        }

        // A null target pool is sent as a fixed literal id.
        if (targetSpid == null) {
            req.append("<destdiskgroupid>0000000000000000000000000000000000000000</destdiskgroupid>"
                       );
        } else {
            req.append(
                    "<destdiskgroupid>" + targetSpid.getId() + "</destdiskgroupid>"
            );
        }
        req.append(
                "</setproperties>" + 
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    public static String getVdWriteProtectRequest(
        final String ssHsvId, 
        final StorageVolumeId sourceSvid,
        final boolean writeProtect
    ) {
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + ssHsvId + "</scellid>" +
                    "<objectid>" + sourceSvid.toString() + "</objectid>" +
                    "<objecttype>virtualdisk</objecttype>"
                );
        // writeProtect chooses enable or disable; the volume is identified by sourceSvid's
        // toString.
        if (writeProtect) {
            req.append("<writeprotect>enable</writeprotect>");
        } else {
            req.append("<writeprotect>disable</writeprotect>");
        }

        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }


    public static String getRemoveVdFromDrmGroupRequest(
        final String ssHsvId,
        final StorageVolumeId sourceSvid,
        final boolean deleteReplica
    ) {
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + ssHsvId + "</scellid>" +
                    "<objectid>" + sourceSvid.toString() + "</objectid>" +
                    "<objecttype>virtualdisk</objecttype>"
                );
        // deleteReplica true sends delete and false sends detach as the removefromdrgroup value.
        if (deleteReplica) {
            req.append("<removefromdrgroup>delete</removefromdrgroup>");
        } else {
            req.append("<removefromdrgroup>detach</removefromdrgroup>");
        }

        req.append(
            "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }


    /**
      * Generate a SOAP message payload for the present command.
      * @param bss The target StorageCell.
      * @param svid The StorageVolume to present.
      * @param ptid The host the StorageVolume is presented to.
      * @param lunNumber The LUN number of the presentation.
      */
    public static String getPresentRequest(
                BorgStorageSystem bss, 
        final StorageVolumeId svid,
        final PresentationTargetId ptid, 
        final int lunNumber
    ) { 
        // lunNumber is written in decimal; svid and ptid supply the volume and host ids through
        // getId, and both must be non-null.
        return new String(
            "<Body>" +
              "<NsaServerOperation>" +
                "<createobject><scellid>" + bss.getHsvId() + "</scellid>" +
                        "<objectid>" + svid.getId() + "</objectid>" +
                        "<objecttype>presentedunit</objecttype>" +
                        "<hostid>" + ptid.getId() + "</hostid>" +
                        "<lunnumber>" + lunNumber + "</lunnumber>" +
                "</createobject>" +
              "</NsaServerOperation>" +
            "</Body>"
        );
    }


    /**
      * Generate a SOAP message payload to unpresent a LUN.
      * @param bss The target StorageCell.
      * @param prHsvId The id of the presentation to be destroyed.
     * @return String value of generated XML
     */
    public static String getUnPresentRequest(BorgStorageSystem bss, String prHsvId) {
        // prHsvId is the presentation's own id, not the volume's or the host's.
        return new String("<Body>" +
           "<NsaServerOperation>" +
            "<deleteobject><scellid>" + bss.getHsvId() + "</scellid>" +
                    "<objectid>" + prHsvId + "</objectid>" +
                    "<objecttype>presentedunit</objecttype>" +
             "</deleteobject>" +
           "</NsaServerOperation></Body>"
           );
    }



    public static String getSetPropertyChangeRequest(
        BorgStorageSystem bss,
        String objectType,
        String objectHsvId,
        String propertyName,
        String requiredValue
    )
    {
        // propertyName becomes the element name and requiredValue its text, both unescaped, so
        // propertyName must be a valid XML element name. Example: writecache with writeback
        // produces <writecache>writeback</writecache>.
        return new String("<Body>" +
                        "<NsaServerOperation>" +
                            "<setproperties><scellid>" + bss.getHsvId() + "</scellid>" +
            "<objectid>" + objectHsvId + "</objectid>" + 
            "<objecttype>" + objectType + "</objecttype>" + 

            "<" + propertyName + ">" +
                        requiredValue + 
                        "</" + propertyName + ">" +
                 "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
    }

    public static String getSetPropertyChangeRequest(
        BorgStorageSystem bss,
        String objectType,
        String objectHsvId,
        String propertyName1,
        String requiredValue1,
        String propertyName2,
        String requiredValue2
    )
    {
        // Two-property form of the same builder; the two elements are written in argument order.
        return new String("<Body>" +
                        "<NsaServerOperation>" +
                            "<setproperties><scellid>" + bss.getHsvId() + "</scellid>" +
            "<objectid>" + objectHsvId + "</objectid>" + 
            "<objecttype>" + objectType + "</objecttype>" + 

            "<" + propertyName1 + ">" +
                        requiredValue1 + 
                        "</" + propertyName1 + ">" +
            "<" + propertyName2 + ">" +
                        requiredValue2 + 
                        "</" + propertyName2 + ">" +
                 "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>");
    }


    /**
      * decodeBorgTime
      * Decode the Commandview time string into milliseconds.
      * @param bdt The Commandview time string of format "dd-Mon-yyyy hh:mm:ss"
      * @return Milliseconds since the epoch, or the current time if the string cannot be decoded.
      */
    public static long decodeBorgTime(String bdt)
    {
        
        // Stays null unless every field parses, so any parsing failure ends in the current-time
        // fallback below.
        GregorianCalendar gcal = null;

        // Only the length is checked up front; fixed substring positions do the rest, so text
        // beyond position 20 is ignored and a shorter string goes straight to the fallback.
        if (bdt != null && bdt.length() >= 20) {
            try
                {
                    // nb. month is zero indexed.
                    // 22-Jun-2004 00:46:04
                    // 01234567890123456789
                    //           1

                    int year = Integer.parseInt(bdt.substring(7,11));
                    int month = 0;
                    // Month is matched against case-sensitive three-letter English abbreviations.
                    String mnth = bdt.substring(3,6);
                    if (mnth.compareTo("Jan")==0) 
                        month = 0;
                    else if   (mnth.compareTo("Jan")==0) 
                        month = 0;
                    else if   (mnth.compareTo("Feb")==0) 
                        month = 1;
                    else if   (mnth.compareTo("Mar")==0) 
                        month = 2;
                    else if   (mnth.compareTo("Apr")==0) 
                        month = 3;
                    else if   (mnth.compareTo("May")==0) 
                        month = 4;
                    else if   (mnth.compareTo("Jun")==0) 
                        month = 5;
                    else if   (mnth.compareTo("Jul")==0) 
                        month = 6;
                    else if   (mnth.compareTo("Aug")==0) 
                        month = 7;
                    else if   (mnth.compareTo("Sep")==0) 
                        month = 8;
                    else if   (mnth.compareTo("Oct")==0) 
                        month = 9;
                    else if   (mnth.compareTo("Nov")==0) 
                        month = 10;
                    else if   (mnth.compareTo("Dec")==0) 
                        month = 11;

                    // Day, hour, minute and second are read from fixed positions; a non-digit
                    // there makes parseInt throw, which the catch below turns into the fallback.
                    int date = Integer.parseInt(bdt.substring(0,2));
                    int hour = Integer.parseInt(bdt.substring(12,14));
                    int minute = Integer.parseInt(bdt.substring(15,17));
                    int second = Integer.parseInt(bdt.substring(18,20));

                    // GregorianCalendar uses the default time zone and is lenient, so the same
                    // text gives different epoch values on machines in different zones, and an
                    // out-of-range day such as 31-Feb rolls into March instead of failing.
                    gcal = new GregorianCalendar(year, month, date, hour, minute, second);
                }
            catch(Exception ignore) {
                gcal = null;
            }
        }

        if (gcal == null) {
            // fall back to the current time
            return System.currentTimeMillis();
        }

        return gcal.getTime().getTime();
    }


    // Utility methods for parsing the xml payload.

    /**
     * getFirstElementValue
     * Get the value of the first element of a name.
     * @param elementName 
     * @return String value of element.
     * @throws BorgNoSuchElementException
     */
    public static String getFirstElementValue(
        final BorgTransaction transaction,
        final String elementName
    ) 
    throws BorgNoSuchElementException
    {
        // Delegates with allowMissing false, so a missing element throws
        // BorgNoSuchElementException.
        return getFirstElementValue(
                        transaction.getSOAPResponse(), 
            elementName, 
                        false
        );
    }


    /**
     * getFirstElementValue
     * Get the value of the first element of a name.
     * @param elementName 
     * @param allowMissing Return an empty string instead of throwing if the element is missing.
     * @return String value of element.
     * @throws BorgNoSuchElementException
     */
    public static String getFirstElementValue(
        final BorgTransaction transaction,
        final String elementName, 
        final boolean allowMissing
    ) 
    throws BorgNoSuchElementException
    {
        // Reads the transaction's SOAP response and applies the same rules as the String overload.
        return getFirstElementValue(
                        transaction.getSOAPResponse(), 
            elementName, 
                        allowMissing
        );
    }

    /**
     * getFirstElementValue
     * Get the value of the first element of a name.
     * @param xml 
     * @param elementName 
     * @return String value of element.
     * @throws BorgNoSuchElementException
     */
    public static String getFirstElementValue(
        final String xml, 
        final String elementName
    ) 
    throws BorgNoSuchElementException
    {
        // Delegates with allowMissing false.
        return getFirstElementValue(xml, elementName, false);
    }

    /**
     * getFirstElementValue
     * Get the value of the first element of a name.
     * @param xml 
     * @param elementName 
     * @param allowMissing Return an empty string instead of throwing if the element is missing.
     * @return String value of element.
     * @throws BorgNoSuchElementException
     */
    public static String getFirstElementValue(
        final String xml, 
        final String elementName, 
        final boolean allowMissing
    ) 
    throws BorgNoSuchElementException
    {
        // A null or empty document throws even when allowMissing is true.
        if (xml == null || xml.length() < 1) {
            throw new BorgNoSuchElementException(("XML lacked element: " + elementName + " (xml string was empty)"));
        }

        // The lookup itself is done by XmlHelper; a null result is treated as the element being
        // absent.
        String val = XmlHelper.getFirstElementValue(xml, elementName);

        if (val != null) {
            return val;
        }
        // A missing element then returns an empty string, which a caller cannot tell apart from an
        // element present with empty text.
        if (allowMissing) {
            return "";
        }
        throw new BorgNoSuchElementException(("XML lacked element: " + elementName));
    }

    /**
     * listElementValues
     * List together all element values of a name.
     * @param transaction
     * @param elementName 
     * @return ArrayList<String> of element values.
     * @throws BorgNoSuchElementException
     */
    public static ArrayList listElementValues(
        final BorgTransaction transaction,
        final String elementName, 
        final boolean allowEmptyList
    ) 
    throws BorgNoSuchElementException 
    {
        // Reads the transaction's SOAP response and applies the same rules as the String overload.
        return listElementValues(
                        transaction.getSOAPResponse(), 
            elementName, 
                        allowEmptyList
        );
    }

    /**
     * listElementValues
     * List together all element values of a name.
     * @param transaction
     * @param elementName 
     * @return ArrayList<String> of element values.
     */
    public static ArrayList listElementValues(
        final BorgTransaction transaction,
        final String elementName
    ) 
    {
        // With allowEmptyList true the only exception possible is for an empty document; it is
        // caught here, so a null or empty response yields a new empty list instead of throwing.
        try {
            return listElementValues(
                            transaction.getSOAPResponse(), 
                elementName, 
                            true
            );
        }
        catch (BorgNoSuchElementException cannotHappen) {
            return new ArrayList<String>();
        }
    }

    /**
     * listElementValues
     * List together all element values of a name.
     * @param xml 
     * @param elementName 
     * @return ArrayList<String> of element values.
     */
    public static ArrayList listElementValues(
        final String xml, 
        final String elementName 
    ) 
    {
        try {
            // Same pattern for a raw string: a null or empty xml gives a new empty list rather
            // than an exception.
            return listElementValues(
                            xml, 
                elementName,
                            true
            );
        }
        catch (BorgNoSuchElementException cannotHappen) {
            return new ArrayList<String>();
        }
    }


    /**
     * listElementValues
     * List together all element values of a name.
     * @param xml 
     * @param elementName 
     * @return ArrayList of <String> element values.
     * @throws BorgNoSuchElementException
     */
    public static ArrayList listElementValues(
        final String xml, 
        final String elementName, 
        final boolean allowEmptyList 
    ) 
    throws BorgNoSuchElementException
    {
        // A null or empty document throws regardless of allowEmptyList.
        if (xml == null || xml.length() < 1) {
            throw new BorgNoSuchElementException(("XML lacked element: " + elementName + " (xml string was empty)"));
        }

        ArrayList list = XmlHelper.listElementValues(xml, elementName);

        // With allowEmptyList false, a document without any matching element throws; with true,
        // the possibly empty list from XmlHelper is returned as is.
        if (allowEmptyList || list.size() >= 1) {
            return list;
        }
        throw new BorgNoSuchElementException(("XML lacked element: " + elementName));
    }


    /**
      * Encodes a String so it can be embedded in the SOAP payload.
      * @param value The String to be encoded
      * @return The encoded String
      */
    private static String encode(final String value) {

        // Only '<' and '>' are encoded.
        StringBuffer sb = new StringBuffer();

        // Ampersands and quotes pass through unchanged. For example "<a x='1'>" becomes "&lt;a
        // x='1'&gt;". value must be non-null.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character is copied except the two angle brackets, which become entities; this
            // keeps the inner envelope from being read as markup of the outer SOAP body.
            switch (c) {
                case '<': 
                    sb.append("&lt;");
                    break;
                case '>': 
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

   /**
     * getDrmGroupInvalidateLogRequest
     * Generate a request that forces a full copy of the drm group.
     * @param storageCellId The StorageCell's HSV id upon which the command will be executed.
     * @param drmGroupId The id of the drm group
    */ 
    public static String getDrmGroupInvalidateLogRequest(
        final String storageCellId, 
        final String drmGroupId
    ) { 
        StringBuffer req = new StringBuffer(
                    "<Body>" +
                    "<NsaServerOperation>" +
                    "<setproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + drmGroupId + "</objectid>" +
                    "<objecttype>drmgroup</objecttype>"
                );
        // forcefullcopy is sent as an empty element; no value is needed beyond its presence.
        req.append(
            "<forcefullcopy></forcefullcopy>" + 
                "</setproperties>" +
                "</NsaServerOperation>" +
                "</Body>"
        );
        return req.toString();
    }

    /** Generate a get properties request for a folder */ 
    public static String getFolderRequest(final String storageCellId,
                    final String folderId)
    {
        // Same shape as getFolderPropertiesRequest, but taking the cell id as a string instead of
        // a BorgStorageSystem.
        return new String(
            "<Body>" +
            "<NsaServerOperation>" +
                "<getproperties><scellid>" + storageCellId + "</scellid>" +
                    "<objectid>" + folderId + "</objectid>" +
                    "<objecttype>folder</objecttype>" +
                "</getproperties>" +
            "</NsaServerOperation></Body>");
    }

    /** create a Folder in the CV repository */    
    public static String getCreateFolderRequest(final String ssHsvId,
                    final String parentId, final String name )
    {
        // parentId is the folder under which the new folder is created; name is inserted unescaped
        // and comments are always empty.
        return new String(
        "<Body>" +
           "<NsaServerOperation>" + 
             "<createobject><scellid>" + ssHsvId + "</scellid>" +
                "<objectid>" + parentId + "</objectid>" +
                "<objecttype>folder</objecttype>" +
                "<objectname>" + name + "</objectname>" + 
                "<comments></comments>" +
             "</createobject>" +
           "</NsaServerOperation>" +
        "</Body>");
    }

   /**
     * getDeleteFolderRequest
     * Creates a delete folder request
     * @param ssHsvId The StorageCell's HSV id upon which the command will be executed.
     * @param folderId The HSV Id of the target folder
    */ 
    public static String getDeleteFolderRequest(final String ssHsvId,
                    final String folderId)
    {
        return new String(
        "<Body>" +
            "<NsaServerOperation>" +
                "<deleteobject><scellid>" + ssHsvId + "</scellid>" +
                    "<objectid>" + folderId + "</objectid>" +
                    "<objecttype>folder</objecttype>" +
                "</deleteobject>" +
            "</NsaServerOperation>" +
        "</Body>"
        );
    }


   /**
     * getCreateStoragePoolRequest
     * Creates a StoragePool request
    */ 
    public static String getCreateStoragePoolRequest(final String ssHsvId,
                    final String name, 
            final int numberOfDisks, 
            final EvaStoragePoolSparePolicyEnum sparePolicy,
            final EvaStoragePoolDiskTypeEnum dType,
            final int occupancyAlarmPercent, 
            final String comments
    )
    {
        // The pool is created under a fixed literal parent id; spare policy and disk type are
        // written with their enums' toString values and the numbers in decimal.
        // occupancyAlarmPercent and numberOfDisks are not range-checked here, and sparePolicy and
        // dType must be non-null.
        return new String(
            "<Body>" +
              "<NsaServerOperation>" +
                "<createobject><scellid>" + ssHsvId + "</scellid>" +
                    "<objectid>" + "0606060606060606060606060606060606060606" + "</objectid>" +
                    "<objecttype>diskgroup</objecttype>" +
                    "<objectname>" + name + "</objectname>" + 
                    "<nbdisks>" + numberOfDisks + "</nbdisks>" +
            "<sparepolicy>" + sparePolicy.toString() + "</sparepolicy>" +
                        "<occupancyalarmlevel>" + occupancyAlarmPercent + 
                    "</occupancyalarmlevel>" +
                        "<comments>" + comments + "</comments>" + 
                        "<diskgrpdisktype>" + dType.toString() + 
                    "</diskgrpdisktype>" +
                "</createobject>" +
            "</NsaServerOperation>" +
            "</Body>");
    }

   /**
     * getDeleteStoragePoolRequest
     * Creates a delete StoragePool request
     * @param ssHsvId The StorageCell's HSV id upon which the command will be executed.
     * @param StoragePoolId The HSV Id of the target StoragePool
    */ 
    public static String getDeleteStoragePoolRequest(final String ssHsvId,
                    final String StoragePoolId)
    {
        // Deletes a disk group by id; the parameter named StoragePoolId is a plain string id.
        return new String(
            "<Body>" +
                "<NsaServerOperation>" +
                  "<deleteobject><scellid>" + ssHsvId + "</scellid>" +
                      "<objectid>" + StoragePoolId + "</objectid>" +
                      "<objecttype>diskgroup</objecttype>" +
                  "</deleteobject>" +
                "</NsaServerOperation>" +
            "</Body>");
    }

   /**
     * getMoveToFolderRequest
     * Creates a move to folder request
     * @param ssHsvId The StorageCell's HSV id upon which the command will be executed.
     * @param objectId The HSV Id of the object to move
     * @param destFolderId The HSV Id of the destination folder
    */ 
    public static String getMoveToFolderRequest(final String ssHsvId,
                    final String objectId, final String destFolderId)
    {
        // Moves any object to destFolderId; unlike the other builders no objecttype is sent.
        return new String(
            "<Body>" +
                "<NsaServerOperation>" +
                  "<moveobject><scellid>" + ssHsvId + "</scellid>" +
                      "<objectid>" + objectId + "</objectid>" +
                      "<destinationfolderid>" + destFolderId + "</destinationfolderid>" +
                  "</moveobject>" +
                "</NsaServerOperation>" +
            "</Body>");
    }
    /**
     * Turns a RaidLevel into the redundancy text used in requests, resolving a same-as-source
     * level from bsv and letting the copy type force a concrete level.
     */
    public static String getRedundancyString(
        RaidLevel raid, 
        BorgStorageVolume bsv,
        CopyType ct
    ) {
      // Stays default for any raid value not listed, and for value 0 when bsv is null.
      String red = "default";
      switch (raid.getValue()) {
          case 2: // raid1
              red = "vraid1";
              break;
          case 4: // raid5
              red = "vraid5";
              break;
          case 1: // raid0
              red = "vraid0";
              break;
          case 0: // same as the source volume
              if (bsv != null) {
                  // Value 0 resolves to bsv's own redundancy by recursing with bsv null, which
                  // stops further recursion; ct is passed on so the override below applies in both
                  // calls. Example: a bsv whose redundancy has value 2 gives vraid1, and one whose
                  // redundancy is itself value 0 gives default.
                  red = getRedundancyString(bsv.getRedundancy(), 
                                                             null, ct);
              }
              break;
      }
      if (ct != null) {
            // Copy types that target a specific vraid override the level
            switch (ct.getValue()) {
                // Copy type values 6, 10 and 14 force vraid0, 7, 11 and 15 force vraid1, and 8, 12
                // and 16 force vraid5, replacing whatever raid chose; other values keep it.
                // Example: raid value 2 with ct value 6 returns vraid0.
                case 6:
                case 10:
                case 14:
                    red = "vraid0";
                    break;
                case 7:
                case 11:
                case 15:
                    red = "vraid1";
                    break;
                case 8:
                case 12:
                case 16:
                    red = "vraid5";
                    break;
            }
        }
        return(red);
    }
    public static RaidLevel getRaidLevelFromBorgString(String borgRedundancy)
    {
        // Maps vraid0, vraid1 and vraid5 back to RaidLevel, ignoring case; default or any other
        // text gives UNKNOWN, and a null argument throws NullPointerException.
        RaidLevel rl = RaidLevel.UNKNOWN;
        if (borgRedundancy.equalsIgnoreCase("vraid1"))     
            rl = RaidLevel.RAID1;
        else if (borgRedundancy.equalsIgnoreCase("vraid5"))     
           rl = RaidLevel.RAID5;
        else if (borgRedundancy.equalsIgnoreCase("vraid0"))     
            rl = RaidLevel.RAID0;
        return(rl);
    }
    public static VcsVersionEnum enumFromBorgFwVersion(String borgFwVersion) {
            // Falls back to VUNKNOWN for null input, for strings of three characters or fewer, and
            // when the last digit group has fewer than four digits.
            VcsVersionEnum ret = VcsVersionEnum.VUNKNOWN;
        StringBuffer vNumSb = new StringBuffer();
        int vNum = 0;

        if (borgFwVersion != null && borgFwVersion.length() > 3) {

            // Only the last run of digits survives the scan. Example: v5.100-6110 leaves 6110,
            // giving V6100, while 6110a ends with a letter, clears the buffer and gives VUNKNOWN.
            for (int index=0; index < borgFwVersion.length(); index++) {
                char c = borgFwVersion.charAt(index);
                if (c >= '0' && c <= '9') {
                    vNumSb.append(c);
                } else {
                    // Each time we see a non numeral clear the StringBuffer
                    // This leaves the last group of numerals in the
                    // StringBuffer
                    if (vNumSb.length() > 0) {
                        vNumSb = new StringBuffer();
                    }
                }

            }   
        }

        // At least four digits are required; a group too large for an int makes parseInt throw
        // NumberFormatException.
        if (vNumSb.length() > 3) {
            vNum = Integer.parseInt(vNumSb.toString());
        }
        
        /* 
         * Now set ret to highest version matching vNum.  If vNum is 0 then ret
         * will be set to VUNKNOWN
         */
        if (vNum >= 9000000) {
            // Thresholds are tested from highest down, so the first one vNum reaches wins; for
            // example 5050 is below 5100 but at least 5020, giving V5020, and 3019 is below every
            // threshold, giving VUNKNOWN.
            ret = VcsVersionEnum.V9000;
        } else if (vNum >= 6100) {
            ret = VcsVersionEnum.V6100;
        } else if (vNum >= 6000) {
            ret = VcsVersionEnum.V6000;
        } else if (vNum >= 5100) {
            ret = VcsVersionEnum.V5100;
        } else if (vNum >= 5020) {
            ret = VcsVersionEnum.V5020;
        } else if (vNum >= 5000) {
            ret = VcsVersionEnum.V5000;
        } else if (vNum >= 4000) {
            ret = VcsVersionEnum.V4000;
        } else if (vNum >= 3025) {
            ret = VcsVersionEnum.V3025;
        } else if (vNum >= 3020) {
            ret = VcsVersionEnum.V3020;
        } else if (vNum >= 3014) {
            ret = VcsVersionEnum.V3014;
        } else {
            ret = VcsVersionEnum.VUNKNOWN;
        }
        return(ret);
    }

}
