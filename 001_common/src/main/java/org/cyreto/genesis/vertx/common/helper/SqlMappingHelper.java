/*
 * Converts between Vert.x SQL client results and Java values. Row sets are mapped through
 * caller-supplied functions, array columns become lists, and JSON columns are bound to classes
 * with JsonObject.mapTo. Lists and objects are turned back into arrays or JSON bytes for use as
 * parameters.
 */
package org.cyreto.genesis.vertx.common.helper;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.inject.Singleton;

@Singleton
public class SqlMappingHelper {

    public <T> List<T> mapRows( RowSet<Row> rows, Function<? super Row, T> mapper ) {

        // A null or empty row set gives Collections.emptyList(), which cannot be modified;
        // otherwise the list is presized to the row count.
        if ( rows == null || rows.size() == 0 ) {
            return Collections.emptyList();
        }

        List<T> mappedRows = new ArrayList<>( rows.size() );

        for ( Row row : rows ) {
            mappedRows.add( mapper.apply( row ) );
        }

        return mappedRows;

    }

    public <T> T mapRow( RowSet<Row> rows, Function<? super Row, T> mapper ) {

        // Exactly one row is mapped; none gives null and more than one throws
        // IllegalStateException.
        if ( rows == null || rows.size() == 0 ) {
            return null;
        }
        else if ( rows.size() != 1 ) {
            throw new IllegalStateException( "More than one row found: " + rows.size() );
        }

        return mapper.apply( rows.iterator().next() );

    }

    public <T> List<T> asList( T[] array ) {

        if ( array == null ) {
            return null;
        }

        // Arrays.asList returns a fixed-size list backed by the array, so set writes through to it
        // and add or remove throw.
        return Arrays.asList( array );

    }

    public <T> List<T> getList( Tuple row, int pos, Class<T> clazz ) {

        Object value = row.getValue( pos );

        if ( value == null ) {
            return null;
        }

        List<T> list = new ArrayList<>();
        // Array.getLength and Array.get work on any array type and box primitive elements; a
        // non-array value throws IllegalArgumentException, and the cast to T is unchecked.
        int     size = Array.getLength( value );

        for ( int i = 0; i < size; i++ ) {
            list.add( (T) Array.get( value, i ) );
        }

        return list;

    }

    public <T> List<T> getJsonList( Tuple row, int pos, Class<T> clazz ) {

        Object value = row.getValue( pos );

        if ( value == null ) {
            return null;
        }

        List<T> list = new ArrayList<>();
        int     size = Array.getLength( value );

        for ( int i = 0; i < size; i++ ) {

            var obj = Array.get( value, i );

            if ( obj instanceof JsonObject ) {
                JsonObject jsonObject = (JsonObject) obj;
                list.add( jsonObject.mapTo( clazz ) );
            }
            else if ( obj instanceof byte[] ) {
                Buffer     buffer     = Buffer.buffer( (byte[]) obj );
                JsonObject jsonObject = buffer.toJsonObject();
                list.add( jsonObject.mapTo( clazz ) );
            }
            else if ( obj instanceof Buffer ) {
                JsonObject jsonObject = ( (Buffer) obj ).toJsonObject();
                list.add( jsonObject.mapTo( clazz ) );
            }
            else {
                // Elements that are neither JsonObject, byte[] nor Buffer become null, which keeps list
                // positions aligned with the array.
                list.add( null );
            }

        }

        return list;

    }

    public <T> T[] asArray( List<T> list, Class<T> clazz ) {

        if ( list == null ) {
            return null;
        }

        int    listSize = list.size();
        // Array.newInstance with clazz makes the runtime type a real T[] rather than Object[].
        T[]    array    = (T[]) Array.newInstance( clazz, listSize );

        for ( int i = 0; i < listSize; i++ ) {
            array[ i ] = list.get( i );
        }

        return array;

    }

    public <T> T getJson( Tuple row, int pos, Class<T> clazz ) {

        Object value = row.getValue( pos );

        if ( value == null ) {
            return null;
        }
        else if ( value instanceof JsonObject ) {
            JsonObject jsonObject = (JsonObject) value;
            return jsonObject.mapTo( clazz );
        }
        else if ( value instanceof Buffer ) {
            Buffer     json       = (Buffer) value;
            JsonObject jsonObject = new JsonObject( json );
            return jsonObject.mapTo( clazz );
        }

        return null;

    }

    public <T> byte[][] asJsonArray( List<T> list, Class<T> clazz ) {

        if ( list == null ) {
            return null;
        }

        int        listSize = list.size();
        byte[][]   array    = (byte[][]) Array.newInstance( byte[].class, listSize );

        for ( int i = 0; i < listSize; i++ ) {
            // Each element becomes the bytes of its JSON text, the form getJsonList reads back
            // through its byte[] branch.
            JsonObject jsonObject = JsonObject.mapFrom( list.get( i ) );
            array[ i ] = jsonObject.toBuffer().getBytes();
        }

        return array;

    }

    public byte[] asJson( Object obj ) {

        if ( obj == null ) {
            return null;
        }

        // Same encoding as asJsonArray, for a single object.
        JsonObject jsonObject = JsonObject.mapFrom( obj );
        return jsonObject.toBuffer().getBytes();

    }

}
