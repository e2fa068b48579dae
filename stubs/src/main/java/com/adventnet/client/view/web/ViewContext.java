// Stand-in for the maker's web client framework (com.adventnet.client.view.web.ViewContext): the view a table model is
// filled for (the program passes none).
package com.adventnet.client.view.web;

public class ViewContext {
}
