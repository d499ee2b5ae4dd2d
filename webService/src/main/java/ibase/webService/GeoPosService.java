/*
 * Exposes a JAX-RS POST endpoint at /GeoPosService/updateGeoPos that hands the raw JSON body to
 * GeoPosServiceUtility.insertGeoPosition and returns that method's string result as the JSON
 * response.
 */
package ibase.webService;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.GeoPosServiceUtility;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/GeoPosService")
public class GeoPosService extends RestAPIService{

	CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
	
	@POST
	@Path("/updateGeoPos")
	@Consumes("application/json")
	@Produces("application/json")
	
	public Response updateGeoPos(String jsonData, @HeaderParam("TOKEN_ID") String tokenIDfromHeader) throws BaseException {
		
		String response;
		BaseLogger.log("3", null, null, "updateGeoPos API Called::");
		
		// A new utility instance is built for each request, so no state is kept between calls.
		GeoPosServiceUtility geoPosServiceUtility = new GeoPosServiceUtility();
		response = geoPosServiceUtility.insertGeoPosition(jsonData);
		BaseLogger.log("3", null, null,"GeoPosServiceUtility.insertGeoPosition response::"+response);
		
		// The status is 200 whatever the returned string says; only a thrown BaseException leaves
		// this method another way.
		return Response.status(Response.Status.OK).entity(response).build();
	}
}
