package ibase.wrkflw;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Marks the WF_PRC_ACTIVITY row of a workflow process instance: STATUS, STATUS_DATE, RESULT_XML.
 * The five strings between status and resultXml (EMail passes them empty) are not used.
 */
public class WorkflowProcessInstanceMonitorEJB {

	/** Opens, commits and closes its own connection ("Driver"). */
	public int updateActivityStatus(String processInstanceId, String status, String other1, String other2, String other3, String other4,
			String other5, String resultXml) throws ITMException {
		Connection conn = null;
		try {
			conn = new ConnDriver().getConnectDB("Driver");
			int count = updateActivityStatus(processInstanceId, status, other1, other2, other3, other4, other5, resultXml, conn);
			conn.commit();
			return count;
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			E12GenericUtility.close(null, conn);
		}
	}

	/** Uses the caller's connection and leaves commit and close to the caller. */
	public int updateActivityStatus(String processInstanceId, String status, String other1, String other2, String other3, String other4,
			String other5, String resultXml, Connection conn) throws ITMException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("UPDATE WF_PRC_ACTIVITY SET STATUS = ?, STATUS_DATE = ?, RESULT_XML = ? WHERE PROCESS_INSTANCE_ID = ?");
			pstmt.setString(1, status);
			pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(3, resultXml);
			pstmt.setString(4, processInstanceId);
			return pstmt.executeUpdate();
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			E12GenericUtility.close(pstmt, null);
		}
	}
}
