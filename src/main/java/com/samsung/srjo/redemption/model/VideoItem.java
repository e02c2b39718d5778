/*
 * Adds no members to MusicItem; it only sets Jackson to ignore unknown JSON fields and to leave
 * out null ones.
 */
package com.samsung.srjo.redemption.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoItem extends MusicItem {

}
