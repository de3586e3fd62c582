/*
 * Holds a payload of type T that Gson reads from a JSON "data" field.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse <T>{

    @SerializedName("data")
    public T data;

    public T getData(){
        return this.data;
    }
}
