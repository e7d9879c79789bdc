/*
 * Holds the resource folder path; IOTService.main replaces it at startup.
 */
package main;

public class Resource
{
    public static String resFold="E:\\work\\Projects\\MyServer\\Code\\EP_Tool\\res\\";
}
