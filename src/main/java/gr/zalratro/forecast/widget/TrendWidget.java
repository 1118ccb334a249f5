/*
 * Adds no fields or methods, so behaviour comes wholly from WeatherWidget.
 */
package gr.zalratro.forecast.widget;

public final class TrendWidget extends WeatherWidget { }
