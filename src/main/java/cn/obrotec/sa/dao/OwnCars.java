package cn.obrotec.sa.dao;

/**
 * One car a customer owns; only named as a type, it has no table.
 */
public class OwnCars {
}
