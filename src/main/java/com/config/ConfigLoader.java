/*
 * Loads key-value configuration from a list of URIs and merges it into one map. Each source is
 * read as an AES/CBC-encrypted stream of UTF-8 properties text. loadConfigs drives the path:
 * openStream picks a file, raw resource or asset by URI scheme, readConfigText hands the stream to
 * readDecrypted, which runs it through decrypt and readText, and parseProperties plus toObjectMap
 * turn the text into a map. mergeConfigs then folds all maps together in list order. Every method
 * is static and no mutable state is shared; toStringMap sits outside this chain for callers that
 * want string values.
 */
package com.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader
{
    /**
     * Warnings and debug output from loadConfigs go to this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger( "com.nordanix.plugins.ajavatools.util.PropertiesUtil" );


    /*
    supported schemes using source uri:
    - file: file on fs
    - res: resource, looked up by the given path as resource name
    - assets: asset, given asset path
     */
    public static InputStream openStream( Context ctx, Uri source )
    {
        // A missing file, an unknown resource name or an asset that cannot be opened yields null
        // rather than an exception, so callers must check for null; only an unrecognised scheme
        // throws, and the scheme is compared case-sensitively.
        if ( TextUtils.equals( source.getScheme(), "file" ) )
        {
            File f = new File( source.getPath() );
            // A file that exists but cannot be opened also ends in null, through the catch below.
            if ( f.exists() )
            {
                try
                {
                    return new FileInputStream( f );
                }
                catch ( FileNotFoundException e )
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else if ( TextUtils.equals( source.getScheme(), "res" ) )
        {
            String sourceRes = source.getPath();
            // A URI such as res:/raw/settings has the path "/raw/settings"; the leading slash is
            // dropped so the name passed on is "raw/settings".
            if ( sourceRes.startsWith( "/" ) )
            {
                sourceRes = sourceRes.substring( 1 );
            }

            Resources res = ctx.getResources();
            // With a null type argument the path itself must carry the type, as in "raw/settings";
            // getIdentifier returns 0 when nothing matches.
            int resId = res.getIdentifier( sourceRes, null, ctx.getPackageName() );
            if ( resId != 0 )
            {
                return res.openRawResource( resId );
            }
            else
            {
                return null;
            }
        }
        else if ( TextUtils.equals( source.getScheme(), "assets" ) )
        {
            String assetPath = source.getPath();
            // AssetManager paths are relative, so assets:/conf/app.properties becomes
            // "conf/app.properties".
            if ( assetPath.startsWith( "/" ) )
            {
                assetPath = assetPath.substring( 1 );
            }

            AssetManager assets = ctx.getAssets();
            try
            {
                return assets.open( assetPath );
            }
            catch ( IOException e )
            {
                return null;
            }
        }
        else
        {
            throw new IllegalArgumentException( "Unsupported URI scheme " + source );
        }
    }


    /**
     * Wraps the stream so that bytes read from it are AES-CBC decrypted and the PKCS5 padding is
     * stripped. Decryption happens lazily as the returned stream is read, so wrong or corrupt data
     * surfaces only then; closing the returned stream also closes is.
     */
    public static InputStream decrypt( InputStream is )
    {
        try
        {

            byte[] secretBits = new byte[ 16 ]; // AES-128 key placeholder
            // The IV must be exactly 16 bytes, the AES block size, or init throws
            // InvalidAlgorithmParameterException.
            byte[] ivBits = new byte[]{
                    -5,
                    49,
                    4,
                    -65,
                    -56,
                    -37,
                    77,
                    -37,
                    -69,
                    -50,
                    44,
                    56,
                    -25,
                    -128,
                    -42,
                    126
            };

            SecretKeySpec key = new SecretKeySpec( secretBits, "AES" );

            Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( ivBits ) );

            return new CipherInputStream( is, cipher );
        }
        catch ( InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e )
        {
            // loadConfigs does not catch this unchecked exception around reading, so a cipher
            // setup failure ends the whole load rather than skipping one source.
            throw new RuntimeException( "Failed to load properties", e );
        }
    }


    /**
     * Returns null when openStream finds no source, which loadConfigs treats as a source to skip;
     * an unsupported scheme still throws IllegalArgumentException.
     */
    public static String readConfigText( Context context,
                                                Uri source,
                                                Charset charset ) throws IOException
    {
        String internalContent = null;
        InputStream in = ConfigLoader.openStream( context, source );
        if ( in != null )
        {
            try
            {
                internalContent = readDecrypted( in, charset );
            }
            finally
            {
                // Runs even when decryption or reading fails, so the opened source is released on
                // every path.
                CoreUtils.closeQuietly( in );
            }
        }
        return internalContent;
    }


    /**
     * Closing the cipher stream here also closes rawIn underneath it.
     */
    public static String readDecrypted( InputStream rawIn, Charset charset ) throws IOException
    {
        InputStream in = decrypt( rawIn );
        try
        {
            return readText( in, charset );
        }
        finally
        {
            CoreUtils.closeQuietly( in );
        }
    }

    /**
     * The whole text is held in memory, and the reader is closed before returning, which also
     * closes the given stream.
     */
    public static String readText( InputStream in, Charset charset ) throws IOException
    {
        Reader reader = new InputStreamReader( in, charset );
        StringBuilder buf = new StringBuilder();
        char[] tmp = new char[ 1024 * 16 ];
        try
        {
            // read returns -1 at end of stream; a 40,000-char text takes at least three reads
            // (16,384 + 16,384 + 7,232 chars) before that.
            for ( int n; ( n = reader.read( tmp ) ) >= 0; )
            {
                buf.append( tmp, 0, n );
            }
        }
        finally
        {
            CoreUtils.closeQuietly( reader );
        }
        return buf.toString();
    }


    /**
     * List order decides precedence: a key in a later source replaces the same key from an earlier
     * one. Sources that are missing, unreadable or unparsable are skipped, so the result can be
     * empty, and an empty list gives an empty map.
     */
    public static Map<String, Object> loadConfigs( Context context, List<Uri> sources )
    {
        CoreUtils.checkArgument( context != null, "context can't be null" );
        CoreUtils.checkArgument( sources != null, "sources can't be null" );
        // Decoding to text first lets the properties be UTF-8 instead of the ISO-8859-1 that
        // Properties.load uses for byte streams.
        Charset encoding = Charset.forName( "UTF-8" );

        List<Map<String, Object>> configs = new ArrayList<>();
        List<Uri> loaded = new ArrayList<>();

        for ( Uri source : sources )
        {

            try
            {
                String internalText = readConfigText( context, source, encoding );
                // A source that openStream could not find is skipped without a warning, unlike one
                // that fails to read or parse.
                if ( internalText == null )
                {
                    continue;
                }

                Map<String, Object> props = null;
                try
                {
                    props = toObjectMap( parseProperties( internalText ) );
                }
                catch ( RuntimeException rt )
                {
                }

                if ( props != null )
                {
                    // loaded feeds only the debug log below.
                    loaded.add( source );
                    configs.add( props );
                }
                else
                {
                    logger.warn( "Failed to load config from {}", source );
                }
            }
            catch ( IOException e )
            {
                logger.warn( String.format( "Failed to read config from %s", source ), e );
            }
        }
        logger.debug( "Configs loaded from {}", loaded );
        return mergeConfigs( configs );
    }


    /**
     * With exactly one config it returns that map itself, not a copy. With zero or several it
     * merges each into a fresh ArrayMap in order, so later maps win.
     */
    static public Map<String, Object> mergeConfigs( List<Map<String, Object>> configs )
    {
        if ( configs.size() == 1 )
        {
            return configs.get( 0 );
        }

        Map<String, Object> merged = new ArrayMap<>();
        for ( Map<String, Object> config : configs )
        {
            mergeInto( merged, config );
        }
        return merged;
    }


    /**
     * Null values are dropped rather than mapped to "null"; any other non-string becomes its
     * toString(), so an Integer 5 becomes "5".
     */
    public static Map<String, String> toStringMap( Map<String, Object> m )
    {
        Map<String, String> out = CoreUtils.newMap();
        for ( Map.Entry<String, Object> pair : m.entrySet() )
        {
            String key = pair.getKey();
            Object orig = pair.getValue();
            String val;
            if ( orig instanceof String )
            {
                val = ((String)orig);
            }
            else if ( orig != null )
            {
                val = orig.toString();
            }
            else
            {
                continue;
            }
            out.put( key, val );
        }
        return out;
    }

    /**
     * The cast assumes string keys, which holds for Properties filled by load; any other key would
     * throw ClassCastException.
     */
    public static Map<String, Object> toObjectMap( Properties p )
    {
        Map<String, Object> out = new ArrayMap<>();
        for ( Map.Entry<Object, Object> pair : p.entrySet() )
        {
            out.put( (String)pair.getKey(), pair.getValue() );
        }
        return out;
    }


    /**
     * A duplicate key in the text keeps its last value, since load stores entries one after
     * another into the same table.
     */
    public static Properties parseProperties( String text )
    {
        Properties out = new Properties();
        StringReader reader = new StringReader( text );
        try
        {
            out.load( reader );
        }
        catch ( IOException e )
        {
            throw CoreUtils.propagate( e );
        }
        finally
        {
            CoreUtils.closeQuietly( reader );
        }
        return out;
    }


    /**
     * Deep-merges o into m. A map value is merged recursively into the map m already holds under
     * that key, or into a new ArrayMap if m holds a non-map or nothing there. Any other value,
     * null included, replaces what m holds. For example, merging {a:{y:2}, b:3} into {a:{x:1}}
     * gives {a:{x:1,y:2}, b:3}.
     */
    public static void mergeInto( Map<String, Object> m, Map<String, Object> o )
    {
        for ( Map.Entry<String, Object> pair : o.entrySet() )
        {
            String key = pair.getKey();
            Object value = pair.getValue();
            if ( value instanceof Map )
            {
                Object t = m.get( key );
                Map targetValue = t instanceof Map ? (Map) t : new ArrayMap<>();
                mergeInto( targetValue, (Map) value );
                m.put( key, targetValue );
            }
            else
            {
                m.put( key, value );
            }
        }
    }
}
