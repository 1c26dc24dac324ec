/*
 * Holds one app account and moves it between remote PHP endpoints, the local user table and a
 * serialized file. login and registrar make their HTTP calls on a worker thread. They look up or
 * create the local row through getUser and newUser, set the session user on Application, and reach
 * their listener through Application.mHandler. getUsers, actualizar and borrarUsuario read, update
 * and delete rows matched by nick or email. serializar and deserializar keep the current account
 * in the tmp_usr file through the custom writeObject/readObject pair, and getFavoritosOnline fills
 * favoritos in the background once an account is active.
 */
package com.dalmevan.mangav3_lite.masters;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.core.database.c_Cursor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization goes through the private writeObject/readObject pair, so only the fields those two
 * methods name are stored, and favoritos is not among them.
 */
public class coreusuarios implements Serializable{

    public String nick = "";
    public String eMail = "";
    public String pass = "";
    public String imagen = "";
    /**
     * Boxed so it can be null, which it is on accounts built from a login response; getUser fills
     * it from the table row.
     */
    public Double _id;
    public String estado = "";
    public String fechaNacimiento = "";
    public int sexo = 0;

    /**
     * File name appended to Sistema.BD_PATH by both serializar and deserializar.
     */
    public static final String SERIALNAME = "tmp_usr";
    public ArrayList<CoreManga> favoritos = new ArrayList<CoreManga>();
    public static final double SinRegistrar = -1;

    public coreusuarios(){}

    /**
     * The login thread calls this on the main thread through Application.mHandler: true with an
     * empty string on success, or false with a code or message.
     */
    public interface OnLoginResult{
        void result(boolean success, String Error);
      }

    public interface OnRegisterResult{
        void result(boolean success, String Error);
    }

    /**
     * Fields are written in a fixed order that readObject must read back with the same order and
     * types; reordering or inserting a field here breaks every tmp_usr file already stored.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // write object properties
        out.writeObject(nick);
        out.writeObject(eMail);
        out.writeObject(pass);
        // Unboxing a null _id throws NullPointerException, so the catch writes 0 in its place and
        // the stream keeps its layout.
        try {
            out.writeDouble(_id);
        } catch (Exception e) {
            out.writeDouble(0);
        }
        out.writeObject(imagen);
        out.writeObject(estado);
        out.writeObject(fechaNacimiento);
        out.writeInt(sexo);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        nick = (String) in.readObject();
        eMail = (String) in.readObject();
        pass = (String) in.readObject();
        _id = in.readDouble();
        imagen = (String) in.readObject();
        estado = (String) in.readObject();
        fechaNacimiento =  (String) in.readObject();
        sexo =  in.readInt();
        // Not serialized, and deserialization runs no field initializer: getFavoritosOnline fills it.
        favoritos = new ArrayList<CoreManga>();
    }

    /**
     * Must stay unchanged for stored tmp_usr files to load; if it differs, readObject in
     * deserializar throws and deserializar returns null.
     */
    private static final long serialVersionUID = -36571002649102877L;

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String sqlText(String value) {
        // Example: O'Brien becomes O''Brien, which the SQL parser reads back as the single name
        // O'Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Only the most recent login thread is tracked, so each new login replaces the reference held
     * here.
     */
    static MThread tLogin;
    public static void login(final String email, final String pass, final OnLoginResult loginListener) {
      try {

            if (tLogin!=null) {
                // The earlier thread then skips the session update and its listener, provided it
                // reaches its isInterrupted check after this point; an interrupted login reports
                // nothing.
                tLogin.interrupt();
            }
            tLogin = new MThread(new String[]{email,pass}){
                @Override
                public void run() {
                    try {
                        final String[] contacto  = (String[]) data;
                        // The password is sent only as its SHA-1, and that same hash is what gets
                        // stored locally.
                        String newPass = AeSimpleSHA1.SHA1(contacto[1]);

                        ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                        parametros.add(new BasicNameValuePair("usuario", contacto[0]));
                        parametros.add(new BasicNameValuePair("clave", newPass));

                        Post c = new Post();

                        String php = Sistema.source + "app_loggin.php";

                        // When this is null, the raw reply text is read from c.getData() in the
                        // else branch.
                        JsonArray datos = c.getServerData(parametros, php);
                        if (datos != null)
                        {
                            final coreusuarios usuario = new coreusuarios();

                            if (!isInterrupted()) {
                                // Only the first element is used; an empty array throws here, and
                                // the catch passes the exception text to the listener.
                                JsonObject json_data = datos.get(0).getAsJsonObject();

                                usuario.eMail = json_data.get("EMAIL").getAsString();
                                usuario.estado = json_data.get("ESTADO").getAsString();
                                usuario.nick = json_data.get("NICK").getAsString();

                                // Kept as the SHA-1 the server is sent, not as typed.
                                usuario.pass = newPass;
                                usuario.imagen =  Sistema.web + "/avatar/" + usuario.eMail + ".png";

                                // getUser matches by nick and then by email, and newUser runs only
                                // when neither matches. A repeat login on this device leaves the
                                // existing row, including its stored pass, as it was.
                                coreusuarios aux = getUser(usuario.nick);

                                if (aux == null) {
                                    newUser(usuario.nick, usuario.eMail, usuario.imagen, usuario.pass, usuario.fechaNacimiento, usuario.sexo);
                                }

                                // The session change, the favourites fetch and the listener all
                                // run on the main thread; usuario carries no _id, because only the
                                // table row has one.
                                Application.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().setUser(usuario);
                                        usuario.getFavoritosOnline();

                                        if (loginListener != null) {
                                            loginListener.result(true,"");
                                        }
                                    }
                                });

                            }

                        }
                        else
                        {
                            String aux = c.getData();
                            // Known server messages become fixed codes by prefix; any other text
                            // reaches the listener unchanged.
                            if (aux.startsWith("NO EXISTE EMAIL")) {
                                aux = "EMAIL_NO_REGISTRADO";
                            }
                            if (aux.startsWith("AUN SIN CONFIRMAR")) {
                                aux = "AUN_SIN_CONFIRMAR";
                            }
                            final String message = aux;
                            Application.mHandler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (loginListener != null)
                                          loginListener.result(false,message);
                                  }
                              });
                        }
                    } catch (final Exception error) {
                        // Any failure, including a parse error on the reply, is reported as false
                        // with the exception's toString().
                        Application.mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  if (loginListener != null)
                                      loginListener.result(false,error.toString());
                              }
                        });
                    }
                }
            };
            tLogin.start();
        } catch (Exception e) {
        }
    }

    /**
     * The argument is tried as a nick first and then as an email, so either form finds the row;
     * returns null when neither query finds one. estado is not read from the table.
     */
    public static coreusuarios getUser(String nick)
    {
        c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("select * from user where nick = '" + sqlText(nick) + "'");
        if (!c_Cursor.moveToFirst(c)) {
            c = c_ConexionesBD.getInstance().ExecuteCursor("select * from user where email = '" + sqlText(nick) + "'");
        }

        if (c_Cursor.moveToFirst(c)){
            coreusuarios usuario = new coreusuarios();
            usuario.pass = c.getString("pass");
            usuario.nick = c.getString("nick");
            usuario.eMail = c.getString("email");
            usuario.imagen = c.getString("imagen");
            usuario._id = c.getDouble("_id");
            usuario.fechaNacimiento = c.getString("fechanacimiento");
            usuario.sexo = c.getInt("sexo");
            c.close();
            return usuario;
        }
        return null;
    }

    /**
     * Rows come back in ascending ultimo_acceso order; the result is an empty list when there are
     * no rows or any step throws.
     */
    public static ArrayList<coreusuarios> getUsers()
    {
        ArrayList<coreusuarios> usuarios = new ArrayList<coreusuarios>();
        try {
              c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("select * from user order by ultimo_acceso");
              if (c_Cursor.moveToFirst(c)) {
                do {
                    coreusuarios usuario = new coreusuarios();
                    usuario.pass = c.getString("pass");
                    usuario.nick = c.getString("nick");
                    usuario.eMail = c.getString("email");
                    usuario.imagen = c.getString("imagen");
                    usuario._id = c.getDouble("_id");
                    usuario.fechaNacimiento = c.getString("fechanacimiento");
                    usuario.sexo = c.getInt("sexo");

                    usuarios.add(usuario);

                } while (c.moveToNext());
                c.close();

            }
        } catch (Exception e) {
        }
         return usuarios;
    }

    /**
     * Validates the nick, posts the form to app_register.php on a new thread, and turns the reply
     * into a local row plus session user or into a listener error.
     */
    public static void registrar(final String nick,final String email,final Bitmap img,final String pass, final String fechaNacimiento, final int sexo, final OnRegisterResult listener)
    {
        try {
        Thread  task  = new Thread() {
            @Override
            public void run() {
                super.run();
                 try {

                    // The length check runs before any network call: "abc" (3 characters) is
                    // rejected, while "abcd" and a 20-character nick pass; a null nick throws and
                    // ends in the catch.
                    if (nick.length()>=4 && nick.length()<=20) {

                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                        nameValuePairs.add(new BasicNameValuePair("usuario", nick));
                        nameValuePairs.add(new BasicNameValuePair("clave", AeSimpleSHA1.SHA1(pass)));
                        nameValuePairs.add(new BasicNameValuePair("mail", email));
                        nameValuePairs.add(new BasicNameValuePair("fechaNacimiento", fechaNacimiento ));
                        nameValuePairs.add(new BasicNameValuePair("sexo", String.valueOf(sexo)));

                        // The avatar is optional. It is sent as PNG, which is lossless, so the 90
                        // quality hint has no effect, and Base64.DEFAULT inserts line breaks into
                        // the encoded text.
                        if (img!=null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            img.compress(Bitmap.CompressFormat.PNG, 90, stream);
                            byte[] byte_arr = stream.toByteArray();
                            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                            nameValuePairs.add(new BasicNameValuePair("image", image_str));
                        }

                        OkHttpClient client = new OkHttpClient();

                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        Post.fill(builder,nameValuePairs);
                        RequestBody formBody = builder.build();

                        Request request = new Request.Builder()
                                .url(Sistema.source + "app_register.php")
                                .post(formBody)
                                .build();

                        // execute() blocks this worker thread until the server answers or the call
                        // throws.
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            // The trimmed body is compared exactly with four known replies; any
                            // other text, including an empty body, counts as a successful
                            // registration.
                            String result = response.body().string().trim();

                            if (result.equals("null")) {

                                Application.mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (listener!=null)
                                          listener.result(false, "Error");
                                      }
                                  });

                            }
                            else
                            if (result.equals("EMAIL_REGISTRADO")) {
                                Application.mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (listener!=null)
                                          listener.result(false, "The email is in use");
                                      }
                                  });
                            }
                            else
                            if (result.equals("USUARIO_REGISTRADO")) {
                                Application.mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                           if (listener!=null)
                                          listener.result(false, "This user is in use");
                                      }
                                  });
                            }
                            else
                            if (result.equals("EMAIL_ERROR")) {
                                Application.mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                           if (listener!=null)
                                          listener.result(false, "Email not valid");
                                      }
                                  });
                            }
                            else
                            {
                                // The local row gets the hashed password and the same avatar URL
                                // pattern login uses. The session user and Application.users are
                                // changed here on the worker thread, and only the listener call is
                                // posted.
                                coreusuarios user = newUser(nick, email, Sistema.web + "/avatar/" + email + ".png", AeSimpleSHA1.SHA1(pass), fechaNacimiento, sexo);
                                Application.getInstance().setUser(user);
                                Application.getInstance().users.add(user);

                                Application.mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (listener!=null)
                                          listener.result(true,"");
                                      }
                                  });
                            }

                        }
                        else {
                            // This path never reads the body, so it is closed explicitly; on the
                            // success path string() consumes it.
                            response.body().close();
                            Application.mHandler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (listener!=null)
                                      listener.result(false, "Error");
                                  }
                              });
                        }

                    }
                    else {
                        Application.mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  if (listener != null)
                                      listener.result(false, "User must be between 4 and 20 characters");
                              }
                          });
                    }
                 } catch (Exception e) {
                    final Exception error = e;
                     Application.mHandler.post(new Runnable() {
                         @Override
                         public void run() {
                                if (listener != null)
                                  listener.result(false , error.toString());
                         }
                     });
                 }
            }
        };
        task.start();
      } catch (Exception e) {
      }
    }

    /**
     * Inserts a local account row and returns it re-read from the table, or null when nick, email
     * or pass is null or empty, a duplicate exists, or any query throws.
     */
    public static coreusuarios newUser(String nick, String email, String img, String pass, String fechaNacimiento, int sexo) {
        coreusuarios user = null;
        try {
            if (nick!=null &&  !nick.equals("") && email!=null && !email.equals("") && pass!=null && !pass.equals(""))
            {
                if (img==null) img = "";
                // Both counts must be zero: an existing row with the same nick, or one with the
                // same email, blocks the insert.
                if (Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from user where nick = '" + sqlText(nick) + "'")).intValue() <= 0 &&
                    Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from user where email = '" + sqlText(email) + "'")).intValue() <= 0 )
                {
                     // sexo goes in unquoted as a number, while every text value passes through
                     // sqlText.
                     c_ConexionesBD.getInstance().ExecuteNonQuery("insert into user (nick, pass, email, imagen, fechaNacimiento, sexo ) values ('" +
                                                               sqlText(nick) + "', '" + sqlText(pass) + "', '" + sqlText(email) + "', '" + sqlText(img) + "' ,'" + sqlText(fechaNacimiento) + "' , " + sexo + " ) ");
                     // Re-read by email so the returned object carries the _id the table assigned.
                     user = coreusuarios.getUser(email);
                }
            }
        } catch (Exception e) {
        }
        return  user;
    }

    /**
     * Writes the birth date, sex and avatar into this account's row.
     */
    public boolean actualizar() {
        ContentValues valores = new ContentValues();
        valores.put("fechanacimiento", fechaNacimiento);
        valores.put("sexo", sexo);
        valores.put("imagen", imagen);
        // The row is matched by eMail through a bound argument; the result is true when at least
        // one row changed and false when no row has that email.
        return c_ConexionesBD.getInstance().getDB().update("user", valores, "email = ?", new String[]{eMail}) > 0;
    }

    public boolean borrarUsuario()
    {
        return borrarUsuario(eMail);
    }

    /**
     * Returns true only when at least one row was deleted; any exception also yields false.
     */
    public static boolean borrarUsuario(String email) {
        boolean borrado = false;
        try {
              borrado = c_ConexionesBD.getInstance().ExecuteNonQuery("delete from user where email='" + sqlText(email) + "'") > 0;
        } catch (Exception e) {
        }
        return borrado;
    }

    public void reenviarEmailConfirmacion()
    {
        try {
            Thread  task  = new Thread() {
                @Override
                public void run() {
                    try {

                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                        // Sends the stored hash and email to app_reenviar_activacion.php on a new
                        // thread.
                        nameValuePairs.add(new BasicNameValuePair("app_code", "APP_CODE_PLACEHOLDER"));
                        // pass is kept as its SHA-1 already.
                        nameValuePairs.add(new BasicNameValuePair("clave", pass));
                        nameValuePairs.add(new BasicNameValuePair("mail", eMail));

                        OkHttpClient client = new OkHttpClient();

                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        Post.fill(builder,nameValuePairs);
                        RequestBody formBody = builder.build();

                        Request request = new Request.Builder()
                                .url(Sistema.source + "app_reenviar_activacion.php")
                                .post(formBody)
                                .build();

                        // The response is not checked and any failure is swallowed, so the caller
                        // never learns the outcome.
                        Response response = client.newCall(request).execute();

                    }
                    catch (Exception e) {

                    }
                }
            };
            task.start();
        } catch (Exception e) {
        }
    }

    /**
     * Loads this account's favourite list from the server on an AsyncTask.
     */
    public void getFavoritosOnline() {
        AsyncTask<Void,String,Void> task = new  AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                 // The reference is replaced only when the fetch returns. Until then readers see
                 // the previous list, which is empty after login or deserializar, and since there
                 // is no onPostExecute nothing is notified of the change.
                 favoritos = CoreManga.getMangasFavoritosOnline("",-1,"",new ArrayList<String>(),new ArrayList<String>() , 0,1000);
                 return null;
            }
        };
        task.execute();
    }

    /**
     * Writes this account to Sistema.BD_PATH + SERIALNAME through writeObject, so favoritos is not
     * saved.
     */
    public boolean serializar()
    {
        boolean saved = false;
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(Sistema.BD_PATH + SERIALNAME);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
            out.close();
            fileOut.close();
            File file = new File(Sistema.BD_PATH + SERIALNAME);
            // True only when the file exists after a write that threw no IOException.
            saved = file.exists();
        } catch (IOException i) {
        }
        return saved;
    }

    /**
     * Any failure, such as a missing file or a serialVersionUID mismatch, returns null instead of
     * throwing.
     */
    public static coreusuarios deserializar()
    {
        coreusuarios user;
        try {
            FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH + SERIALNAME);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            user = (coreusuarios) in.readObject();
            in.close();
            fileIn.close();
        } catch (Exception e) {
            user = null;
        }

        return  user;
    }

}
