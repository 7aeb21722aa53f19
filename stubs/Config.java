/*
 * Stand-in for the SMS billing SDK's configuration class (not rebuilt: a billing service).
 * SmsSender only constructs it; it holds nothing.
 */
public class Config {
}
