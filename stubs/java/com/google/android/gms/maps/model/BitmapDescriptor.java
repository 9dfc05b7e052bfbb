// Stands in for Google Maps' (play-services-maps) BitmapDescriptor: the marker's image
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
