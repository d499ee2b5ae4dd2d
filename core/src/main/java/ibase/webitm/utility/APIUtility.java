package ibase.webitm.utility;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

public class APIUtility
{
	/**
	 * The user of a TOKEN_ID: an HS256 token signed with the configured jwt.secret and not
	 * expired; subject is the login code, claims enterprise, transDB and siteCode.
	 */
	public UserInfoBean createUserInfoFromJWTToken(String token) throws ITMException
	{
		try
		{
			DecodedJWT jwt = JWT.require(Algorithm.HMAC256(CommonConstants.getSetting("jwt.secret", null))).build().verify(token);
			UserInfoBean userInfo = new UserInfoBean();
			userInfo.setLoginCode(jwt.getSubject());
			userInfo.setEnterprise(jwt.getClaim("enterprise").asString());
			userInfo.setTransDB(jwt.getClaim("transDB").asString());
			userInfo.setSiteCode(jwt.getClaim("siteCode").asString());
			return userInfo;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
