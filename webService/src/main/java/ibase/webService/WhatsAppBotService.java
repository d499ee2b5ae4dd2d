/*
 * JAX-RS resource under /whatsappBot with three endpoints: a GET handshake that echoes a challenge
 * when the mode and token match, a POST that takes a recipient and text from a JSON body and hands
 * them to WhatsAppBotUtility for sending, and a POST for inbound requests; the only shared state
 * is the constant token.
 */
package ibase.webService;

import ibase.communication.telegram.WhatsAppBotUtility;
import ibase.communication.telegram.WhatsAppMessageRequest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/whatsappBot")
public class WhatsAppBotService 
{	
    /**
     * Compared with the hub.verify_token query parameter in verifyWebhook; any other value gets
     * 403.
     */
    private static final String VERIFY_TOKEN = "YOUR_VERIFY_TOKEN"; // Your token

    @POST
    @Path("/handleWhatsAppRequest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleWhatsAppRequest(@Context HttpServletRequest request,String requestBody,@PathParam("enterprise") String enterprise)
    {
    	try
    	{
    		System.out.println("Inside WhatsApp BOT -->");
    	}
    	catch (Exception e) {
		}
		return null;
    }
    
    @GET
    @Path("/verifyWebhook")
    public Response verifyWebhook(@QueryParam("hub.mode") String mode, @QueryParam("hub.challenge") String challenge, @QueryParam("hub.verify_token") String token) 
    {
    	System.out.println("Inside WhatsApp BOT -->");
        // Both checks must hold; a null mode or token makes equals return false, so the request
        // gets 403 instead of throwing.
        if ("subscribe".equals(mode) && VERIFY_TOKEN.equals(token)) {
            // The challenge is echoed unchanged, e.g. hub.challenge=123 returns body 123 with
            // status 200.
            return Response.ok(challenge).build();
        } else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }
    
    @POST
    @Path("/sendWhatsAppMessage")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendWhatsAppMessage(WhatsAppMessageRequest req) 
    {
        try 
        {
            String recipient = req.getMobNo();
            String messageText = req.getMessage();
            // Send the message using your WhatsAppBotUtility
            WhatsAppBotUtility.sendWhatsAppMessage(recipient, messageText);

            // Reached only if the utility call returns without throwing.
            return Response.ok("{\"status\": \"Message sent\"}").build();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a NullPointerException from a null body at getMobNo, ends
            // here with status 500 and a fixed JSON error.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Failed to send message\"}").build();
        }
    }
}
