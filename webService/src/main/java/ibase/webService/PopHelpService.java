/*
 * Serves a JSON GET endpoint that passes the field name, module name and header token to
 * PopHelpServiceUtility, logs its string result and returns it as the response body.
 */
package ibase.webService;

import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.PopHelpServiceUtility;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/PopHelpService")
public class PopHelpService extends RestAPIService {

	@GET
	@Path("/getPophelpData")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPophelpData(@QueryParam("FIELD_NAME")String fieldName,@QueryParam("MOD_NAME")String modName,@HeaderParam("TOKEN_ID") final String tokenIDfromHeader) throws BaseException, Exception {
		
		String response = "";
		BaseLogger.log("3", null, null, "getUserTasks Service Called::");

		// A fresh utility object is created on every request, so this method keeps no state
		// between calls.
		PopHelpServiceUtility popHelpServiceUtility = new PopHelpServiceUtility();
		
		response = popHelpServiceUtility.getPophelpData(fieldName, modName, tokenIDfromHeader);
		
			BaseLogger.log("3", null, null, " getPophelpData  response :" + response);


		// The status is always 200 when a result comes back; exceptions from the utility propagate
		// out of the method instead.
		return Response.status(Response.Status.OK).entity(response).build();
	}

}
