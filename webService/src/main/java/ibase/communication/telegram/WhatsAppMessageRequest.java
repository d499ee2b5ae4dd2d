/*
 * A plain bean holding the mobile number and message text of a WhatsApp send request.
 */
package ibase.communication.telegram;

/**
 * JSON body of WhatsAppBotService.sendWhatsAppMessage.
 */
public class WhatsAppMessageRequest
{
	private String mobNo;
	private String message;

	public String getMobNo()
	{
		return mobNo;
	}

	public void setMobNo(String mobNo)
	{
		this.mobNo = mobNo;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
