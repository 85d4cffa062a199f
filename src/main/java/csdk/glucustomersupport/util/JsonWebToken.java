package csdk.glucustomersupport.util;

import android.text.TextUtils;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

public class JsonWebToken
{
	public static String Create(String externalUserId, String email, String apiKey) throws Exception {
		//The JWT signature algorithm we will be using to sign the token
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

		//We will sign our JWT with our ApiKey secret
		byte[] apiKeySecretBytes = apiKey.getBytes();

		//Let's set the JWT Claims
		JwtBuilder builder = Jwts.builder()
			.setHeaderParam("alg", "HS256")
			.setHeaderParam("typ", "JWT")
			.setIssuedAt(new Date());

		if(!TextUtils.isEmpty(externalUserId)){
			builder.claim("externalId",externalUserId);
		}if(!TextUtils.isEmpty(email)){
			builder.claim("email",email);
		}

		//Builds the JWT and serializes it to a compact, URL-safe string
		return builder.signWith(signatureAlgorithm, apiKeySecretBytes).compact();
	}
}
