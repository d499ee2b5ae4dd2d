/*
 * Exposes a POST endpoint that takes an object name, reference id and reference series as form
 * fields plus a token header, and hands them to a workflow utility before replying OK.
 */
package ibase.webService;

import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.E12InvokeWorkServiceUtility;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * 
 * 
 * This service class invokes the workflow service for the given object and reference.
 * 
 * HTTP Method: POST
 * 
 */

@Path("/E12InvokeWorkService")
public class E12InvokeWorkService extends RestAPIService {
	
	/**
	 * Missing form fields or header reach the utility as null; no checks happen here.
	 */
	@POST
	@Path("/invokeWorkflowService")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes("application/x-www-form-urlencoded")
	public Response invokeWorkflowService(@FormParam("OBJ_NAME") String objName,
			@FormParam("REF_ID") String refId,@FormParam("REF_SER") String refSer,
			@HeaderParam("TOKEN_ID") String tokenIDfromHeader,@Context HttpServletRequest request) throws BaseException, Exception {
		BaseLogger.log("3",null,null,"invokeWorkflowService API Called  ");
		String response = "";
		E12InvokeWorkServiceUtility e12InvokeWorkServiceUtility = new E12InvokeWorkServiceUtility();
		// Arguments pass in the order object name, reference id, reference series, token; any
		// exception thrown here propagates out of the method and no OK reply is built.
		e12InvokeWorkServiceUtility.service(objName,refId,refSer,tokenIDfromHeader);
		BaseLogger.log("3",null,null,"E12InvokeWorkServiceUtility Response ["+ response + "]");
		// Replies with status 200 and the response string as the JSON body.
		return Response.status(Response.Status.OK).entity(response).build();
	}
}
