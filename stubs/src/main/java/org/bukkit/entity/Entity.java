// Stand-in for Bukkit's Entity (stubs/).
package org.bukkit.entity;

public class Entity {}
