/*
 * Sends form-encoded POST requests with OkHttp and reads the reply either as a Gson JsonArray
 * (getServerData, getServerData2) or as text (getServerString, getData). conectaPost appends
 * standard fields (app_code, country, email when signed in, app_version, app_mode), sends the
 * request, keeps the response body stream in the field is, and retries on failure. The reading
 * methods then consume that stream. Because is, respuesta, Intentos and the last request live in
 * instance fields, one instance serves one request at a time. The country is looked up once and
 * cached in the static Sistema.country.
 */
package com.dalmevan.mangav3_lite.masters;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.dalmevan.mangav3_lite.Application;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Post {
    /**
     * Body stream of the last successful request. It can be read only once, and whichever method
     * reads it closes it.
     */
    private InputStream is = null;
    /**
     * Text of the last body read by getRespuestaPost; it is "" when reading failed.
     */
    private String respuesta = "";
	private final int MaxIntentos = 3;
	/**
	 * The retry count shared by the nested conectaPost calls; nested calls see the value raised by
	 * the outer ones.
	 */
	private int Intentos = 0;
    /**
     * Set by getServerData so that getData can send the same request again.
     */
    private ArrayList<BasicNameValuePair> lastParametros;
    private String lastURL;

    /**
     * conectaPost only ever sets this to true. getServerData sets it to true before connecting and
     * back to false once a stream has arrived.
     */
    public boolean errorConectando = false;

    /**
     * Adds each pair as a form field, in list order; a key that appears twice is sent twice.
     * Returns the same builder that was passed in.
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros) {
        for (BasicNameValuePair valor: parametros
                ) {
            builder.add(valor.key,valor.value);
        }
        return builder;
    }


    /**
     * On success, `is` holds the response body. On failure, errorConectando is set and the call
     * repeats itself, up to MaxIntentos attempts. With null parametros no request is sent and `is`
     * is null.
     */
    public void conectaPost(ArrayList<BasicNameValuePair> parametros, String URL) {
        // A stream left by an earlier request is not this one's answer.
        is = null;
        // The retries are nested calls; only the outermost one resets the count.
        final boolean primero = Intentos == 0;
		try {
            // Used only for logging; the request body is built separately by fill.
            String debug = URL + "?";
            if(parametros != null){
                if(!parametros.contains("app_code")) {
                    parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                    // Looks the country up once per process and caches it in Sistema.country. An
                    // empty result makes the next request try the lookup again.
                    if(Sistema.country == null || Sistema.country.equals("")){
                        String app_mode = "";
                        try {
                            PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
                            // app_mode becomes "1" when the package lookup succeeds and "" when it
                            // throws.
                            app_mode = String.valueOf(1);
                        } catch (Exception e){}
                        Sistema.country = Sistema.getWebString(Sistema.source + "app_userCountry.php?app_mode=" + app_mode);
                        try{
                            // Reports the country as an Answers "Paises" event; a failure here
                            // does not affect the request.
                            Answers.getInstance().logCustom(new CustomEvent("Paises")
                                    .putCustomAttribute("Pais", Sistema.country));
                        } catch (Exception e) {}

                    }

                    parametros.add(new BasicNameValuePair("country", Sistema.country));
                    if(Application.getInstance().getCurrentUser() != null)
                        parametros.add(new BasicNameValuePair("email", Application.getInstance().getCurrentUser().eMail));
                    try {
                        PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
                        // versionCode is read from the PackageManager. If the lookup fails, the
                        // error is logged and the field is left out.
                        parametros.add(new BasicNameValuePair("app_version", String.valueOf(pInfo.versionCode)));
                    } catch (Exception e){Sistema.c_ControlErrores.addToLog(e.toString());}
                    try {
                        PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
                        parametros.add(new BasicNameValuePair("app_mode", String.valueOf(1)));
                    } catch (Exception e){Sistema.c_ControlErrores.addToLog(e.toString());}
                }
                for(int i = 0; i < parametros.size()-1; i = i + 2){
                    debug += parametros.get(i).key + "=" + parametros.get(i).value + "&";
                }
                debug += "debug=DEBUG";
                // The debug URL is logged only when Sistema.isDebug is set.
                if(Sistema.isDebug)
                    android.util.Log.e("DEBUG",debug);
                OkHttpClient client = new OkHttpClient();
                // 300000 ms is five minutes, used for both the connect and the read timeout. A new
                // client is built for every call.
                client.setConnectTimeout(300000L, TimeUnit.MILLISECONDS);
                client.setReadTimeout(300000L, TimeUnit.MILLISECONDS);
                FormEncodingBuilder builder = new FormEncodingBuilder();
                fill(builder,parametros);
                RequestBody formBody = builder.build();

                Request request = new Request.Builder()
                        .url(URL)
                        .post(formBody)
                        .build();

                // execute blocks the calling thread, so callers must run off the main thread, as
                // NotifyService's worker does.
                Response response = client.newCall(request).execute();
                // A non-2xx status is turned into an IOException, which the general catch below
                // handles by setting errorConectando and leaving is null for the retry.
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                is = response.body().byteStream();
            }
		}  catch (SocketTimeoutException e) {
            // On a timeout, the URL is also probed, and Sistema.sendError reports it when it does
            // not exist.
            Sistema.c_ControlErrores.addToLog(e.toString());
            if(!Sistema.checkIfURLExists(URL))
                Sistema.sendError("No existe : " + URL);
            if (is == null && Intentos < MaxIntentos) {
                Intentos++;
                conectaPost(parametros, URL);
            }
            errorConectando = true;
        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
            errorConectando = true;
        }
        // Retries with the same parameters while no stream has arrived and fewer than MaxIntentos
        // attempts have been made.
        if(is == null && Intentos < MaxIntentos){
            Intentos++;
            conectaPost(parametros, URL);
        }
        if (primero)
            Intentos = 0;
	}

    /**
     * Reads the whole of is into respuesta, so it must run after conectaPost.
     */
    private void getRespuestaPost() {
		respuesta = "";
		try {
			// The body is decoded as ISO-8859-1. Every line, including the last, gets "\n"
			// appended. On any exception, respuesta is "".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			// Closing here means the stream cannot be read twice; each text read is preceded by a
			// new conectaPost.
			is.close();
			respuesta = sb.toString();
		} catch (Exception e) {
			android.util.Log.e("MangaWorld", e.toString());
		}
	}

	/**
	 * Takes a flat list of alternating keys and values: ["ids", "12,40,7"] becomes the single pair
	 * ids=12,40,7. The list must have an even length, because an odd one makes get(i+1) throw. An
	 * empty list gives no pairs.
	 */
	public JsonArray getServerData2(ArrayList<String> parametros, String URL) {
		ArrayList<BasicNameValuePair> parametrosBuenos = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < parametros.size(); i+=2)
			parametrosBuenos.add(new BasicNameValuePair(parametros.get(i), parametros.get(i+1)));
	  return getServerData(parametrosBuenos, URL);
	}

	public JsonArray getServerData(ArrayList<BasicNameValuePair> parametros, String URL) {
        // The standard fields are added to the caller's own list, so the caller sees the list
        // grow.
        if(!parametros.contains("app_code")) {
            parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
            if(Sistema.country == null || Sistema.country.equals("")){
                String app_mode = "";
                try {
                    PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
                    app_mode = String.valueOf(1);
                } catch (Exception e){}
                Sistema.country = Sistema.getWebString(Sistema.source + "app_userCountry.php?app_mode=" + app_mode);
                try{
                    Answers.getInstance().logCustom(new CustomEvent("Paises")
                            .putCustomAttribute("Pais", Sistema.country));
                } catch (Exception e) {}

            }

            parametros.add(new BasicNameValuePair("country", Sistema.country));
            if(Application.getInstance().getCurrentUser() != null)
                parametros.add(new BasicNameValuePair("email", Application.getInstance().getCurrentUser().eMail));
            try {
                PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
                parametros.add(new BasicNameValuePair("app_version", String.valueOf(pInfo.versionCode)));
            } catch (Exception e){Sistema.c_ControlErrores.addToLog(e.toString());}

        }
        errorConectando = true;
    // The list saved here already includes the added fields, so getData sends them again.
    lastParametros = parametros;
    lastURL = URL;
        conectaPost(parametros, URL);
    JsonArray datos = null;
	// With no stream, no parsing is attempted and null is returned.
	if (is != null) {
		try {
		    JsonParser parser = new JsonParser();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			errorConectando = false;
            int intentos = 0;
			// Parsing is retried until an array is obtained, for at most six passes: intentos goes
			// above 5 after the sixth pass, and the loop stops with datos still null.
			while(datos == null) {
				try {
                    try {
                        datos = parser.parse(reader).getAsJsonArray();
                    } catch (com.google.gson.JsonSyntaxException ex) {
                        // Only a "Lenient" complaint falls through to the lenient parse
                        if (ex.getMessage().contains("Lenient"))
                            throw ex;
                    } catch (Exception ex) {}
                } catch (Exception ex) {
				// convert a String to a JSON structure
                    reader = new BufferedReader(new InputStreamReader(is));
                    JsonReader jsonReader = new JsonReader(reader);
                    jsonReader.setLenient(true);
                    datos = parser.parse(reader).getAsJsonArray();

                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            switch (name) {
                                case "especie":
                                    String especie = jsonReader.nextString();
                                    break;

                                case "descripcion":
                                    String descripcion = jsonReader.nextString();
                                    break;

                                case "imagen":
                                    String imagen = jsonReader.nextString();
                                    break;

                                default:
                                    jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                    break;
                }
                intentos++;
                if(intentos > 5)
                    break;
            }
            // The reader and the stream are both closed, and errors from closing are ignored.
            try {
                reader.close();
            } catch(IOException ignored){}
            try {
                is.close();
            } catch(IOException ignored){}
		} catch (Exception e) {
		}
	}
	// Null when no stream arrived, when every parse pass failed, or when an exception escaped
	// during reading.
	return (datos);
    }

	/**
	 * If no stream was obtained, reading fails inside getRespuestaPost and "" is returned.
	 */
	public String getServerString(ArrayList<BasicNameValuePair> parametros, String URL) {
		// conectaPost appends the standard fields itself when parametros is not null, so text
		// requests carry them too.
		conectaPost(parametros, URL);
		getRespuestaPost();
		return respuesta;
	}

	/**
	 * Joins the lines without any separator, so "a\nb" becomes "ab". It reads with the platform
	 * default charset and leaves the stream open.
	 */
	public String BuffToString(InputStream is) throws IOException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String text = "";
	        while (true) {
	            String aux = reader.readLine();
	            if (aux == null) {
	                break;
	            }
	            text += aux;
	        }
	        return text;
	}

    public String getData() {
        // Before any getServerData call, both saved values are null. In that case no request is
        // sent, reading the null stream fails, and "" is returned.
        conectaPost(lastParametros, lastURL);
        getRespuestaPost();
        return respuesta;
    }
}
