package cn.obrotec.sa.dto.lead;

/**
 * Score of a customer as the server sends it; no field is read yet.
 */
public class ScoreDTO {
}
